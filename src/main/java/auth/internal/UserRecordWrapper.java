package auth.internal;

import java.util.List;

import auth.credential.UserInfoListHolder;

/** A user's enrolled second factors, read from the user each time. */
public class UserRecordWrapper extends UserInfoListHolder {
    public final DefaultFirebaseUser user;

    public UserRecordWrapper(DefaultFirebaseUser user) {
        this.user = user;
    }

    @Override
    public List getItems() {
        return user.getMultiFactorInfoList();
    }
}
