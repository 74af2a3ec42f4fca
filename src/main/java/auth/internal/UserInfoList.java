/*
 * Parcelable container that keeps FactorInfo entries in two lists, TokenResponse and
 * ProviderUserInfo, written as parcel fields 1 and 2. fromList sorts a mixed list into the two,
 * and toCombinedList joins them back with all TokenResponse entries first.
 */
package auth.internal;

import auth.credential.FactorInfo;
import auth.credential.ProviderUserInfo;
import auth.credential.TokenResponse;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class UserInfoList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<UserInfoList> CREATOR = new UserInfoListCreator();
    public final List<TokenResponse> primaryInfos;
    public final List<ProviderUserInfo> secondaryInfos;

    /**
     * Null arguments become empty lists, so neither field is null after construction.
     */
    public UserInfoList(List<TokenResponse> primaryInfos, List<ProviderUserInfo> secondaryInfos) {
        this.primaryInfos = primaryInfos == null ? new ArrayList<>() : primaryInfos;
        this.secondaryInfos = secondaryInfos == null ? new ArrayList<>() : secondaryInfos;
    }

    /**
     * Returns null for a null or empty list, and entries of any other FactorInfo type are dropped.
     * For example, [ProviderUserInfo p, TokenResponse t1, TokenResponse t2] gives primary [t1, t2]
     * and secondary [p].
     */
    public static UserInfoList fromList(List<? extends FactorInfo> list) {
        if (list != null && !list.isEmpty()) {
            List primary = new ArrayList();
            List secondary = new ArrayList();
            for (FactorInfo factorInfo : list) {
                if (factorInfo instanceof TokenResponse) {
                    primary.add((TokenResponse) factorInfo);
                } else if (factorInfo instanceof ProviderUserInfo) {
                    secondary.add((ProviderUserInfo) factorInfo);
                }
            }
            return new UserInfoList(primary, secondary);
        }
        return null;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // The creator must read the same ids 1 and 2.
        SafeParcelWriter.writeTypedList(parcel, 1, this.primaryInfos, false);
        SafeParcelWriter.writeTypedList(parcel, 2, this.secondaryInfos, false);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }

    /**
     * Builds a new list on every call, so changing the result does not touch the stored lists.
     */
    public final List<FactorInfo> toCombinedList() {
        List<FactorInfo> primary = new ArrayList<>();
        for (TokenResponse info : this.primaryInfos) {
            primary.add(info);
        }
        for (ProviderUserInfo info : this.secondaryInfos) {
            primary.add(info);
        }
        return primary;
    }
}
