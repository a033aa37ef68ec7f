package com.apptimize;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

class ProxyHandler implements InvocationHandler {
    final ProxyHost owner;

    ProxyHandler(ProxyHost owner) {
        this.owner = owner;
    }
    //region string pool

    private static final String[] s = new String[4];

    static {
        {
            String s = "\u0011\u0018\':z";
            ProxyHandler.s[3] = s;
        }
        {
            String s = "\"\u0007 <u";
            ProxyHandler.s[1] = s;
        }
        {
            String s = "@\u0013_1xC\r\u0018:\u0013<x";
            ProxyHandler.s[0] = s;
        }
        {
            String s = "\t\u0002\u007F\t$<C";
            ProxyHandler.s[2] = s;
        }

    }

    //endregion string pool

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        try {
            if (method.getName().equals(s[3]) || method.getName().equals(s[1])) {
                this.owner.handleCallback();
                if (Apptimize.flowFlag == 0) {
                    return null;
                }
            }
            DebugLogger.logErrorTagged(ProxyHost.logTag, s[0] + method.getName());
        } catch (Exception ex) {
            DebugLogger.logErrorTagged(ProxyHost.logTag, s[2], ex);
        }
        return null;
    }
}
