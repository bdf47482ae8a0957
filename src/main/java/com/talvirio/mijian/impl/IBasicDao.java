package com.talvirio.mijian.impl;

/**
 * Database Basic Definition
 */
public interface IBasicDao {

}
