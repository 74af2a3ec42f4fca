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

/**
 * Holds factor infos split by concrete type. Both lists are never null.
 */
public final class UserInfoList extends AbstractSafeParcelable {
    public static final Parcelable.Creator<UserInfoList> CREATOR = new UserInfoListCreator();
    public final List<TokenResponse> primaryInfos;
    public final List<ProviderUserInfo> secondaryInfos;

    public UserInfoList(List<TokenResponse> list, List<ProviderUserInfo> list2) {
        this.primaryInfos = list == null ? new ArrayList<>() : list;
        this.secondaryInfos = list2 == null ? new ArrayList<>() : list2;
    }

    /**
     * Returns null for null or empty input. Entries that are neither TokenResponse nor
     * ProviderUserInfo are dropped, so a list made only of such entries yields an instance with
     * two empty lists.
     */
    public static UserInfoList fromList(List<? extends FactorInfo> list) {
        if (list != null && !list.isEmpty()) {
            List arrayList = new ArrayList();
            List arrayList2 = new ArrayList();
            for (FactorInfo factorInfo : list) {
                if (factorInfo instanceof TokenResponse) {
                    arrayList.add((TokenResponse) factorInfo);
                } else if (factorInfo instanceof ProviderUserInfo) {
                    arrayList2.add((ProviderUserInfo) factorInfo);
                }
            }
            return new UserInfoList(arrayList, arrayList2);
        }
        return null;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int a = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeTypedList(parcel, 1, this.primaryInfos, false);
        SafeParcelWriter.writeTypedList(parcel, 2, this.secondaryInfos, false);
        SafeParcelWriter.finishObjectHeader(parcel, a);
    }

    /**
     * Returns a new list each time. All primary infos come first, then all secondary infos, so the
     * original interleaving from fromList is lost.
     */
    public final List<FactorInfo> toCombinedList() {
        List<FactorInfo> arrayList = new ArrayList<>();
        for (TokenResponse info : this.primaryInfos) {
            arrayList.add(info);
        }
        for (ProviderUserInfo info : this.secondaryInfos) {
            arrayList.add(info);
        }
        return arrayList;
    }
}
