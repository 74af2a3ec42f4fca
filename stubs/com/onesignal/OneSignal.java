// Stand-in for OneSignal's entry point (push; not served here): the current user's tags kept in memory.
package com.onesignal;

import com.onesignal.user.IUserManager;

public class OneSignal {
    private static final IUserManager USER = new IUserManager();

    public static IUserManager getUser() {
        return USER;
    }
}
