// Stand-in for the afinal bitmap loader: only used as the type of an unused field.
package net.tsz.afinal;

public class FinalBitmap {
}
