/*
 * Exposes one custom permission name as a compile-time string constant.
 */
package com.talvirio.mijian;

public final class Manifest {

    public static final class permission
    {
        /**
         * 个推服务使用的自定义权限
         */
        public static final String mijian="getui.permission.GetuiService.com.yiqi.mijian";
    }
}
