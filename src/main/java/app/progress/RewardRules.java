/*
 * Small rules for reward and purchase handling: zeroing values for listed product ids, mapping
 * codes, naming a product from a code, and pruning repeated purchase records. The methods share no
 * state and each can be called on its own.
 */
package app.progress;

import androidx.annotation.NonNull;

import records.ItemRecord;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;

public abstract class RewardRules {
    public int filterValue(@NonNull String itemId, int value, int mode) {
        // Only mode 1 filters; then a listed product id or supported code gives 0 and any other id
        // keeps its value.
        if (mode != 1) {
            return value;
        }
        return (AppUtils.getProductIds().contains(itemId) || AppUtils.isSupportedCode(itemId)) ? 0 : value;
    }

    public int resolveIfOne(int nullMode, int currentValue) {
        // nullMode 1 forces 0; any other value keeps currentValue.
        return nullMode == 1 ? 0 : currentValue;
    }

    public int mapSpecialCode(int stored, int requested) {
        // Only the pair stored 3 and requested 5 maps to 6; everything else returns stored.
        return (stored == 3 && requested == 5) ? 6 : stored;
    }

    public String describeCode(int code, int durationDays, String productId) {
        // Code 1 returns productId when it is a known product or item id, else the code as text;
        // other codes return the trial id unchanged, family_plan_ plus the days when nonzero (30
        // gives family_plan_30), or the code as text.
        if (code == 1) {
            ArrayList<String> ids = AppUtils.getProductIds();
            ids.addAll(AppUtils.getAllItems());
            if (ids.contains(productId)) {
                String found = ids.get(ids.indexOf(productId));
                new StringBuilder().append("finded: ").append(found);
                return productId;
            }
            return String.valueOf(code);
        }
        if (productId.equalsIgnoreCase("free_x_days_trial")) {
            return productId;
        }
        return durationDays != 0 ? ("family_plan_" + durationDays) : String.valueOf(code);
    }

    @NonNull
    public ArrayList<ItemRecord> removeDuplicateRecords(ArrayList<ItemRecord> records) {
        ArrayList<ItemRecord> result = new ArrayList<>();

        // After appending each record, removes the first kept entry with the same product id
        // ignoring case, access type, nonzero equal status and period but an earlier start date,
        // so the later purchase replaces it.
        for (int i = 0; i < records.size(); i++) {
            result.add(records.get(i));

            int removeIndex = -1;
            for (int j = 0; j < result.size(); j++) {
                if (!(result.get(j).getPurchaseStatus() != 0
                        && result.get(j).getProductId().equalsIgnoreCase(records.get(i).getProductId())
                        && result.get(j).getAccessType() == records.get(i).getAccessType()
                        && result.get(j).getPurchaseStatus() == records.get(i).getPurchaseStatus()
                        && result.get(j).getPeriod() == records.get(i).getPeriod()
                        && result.get(j).getStartDate() < records.get(i).getStartDate())) {
                    continue;
                }
                new StringBuilder().append("Remove: ").append(result.get(j).getProductId()).append(" ").append(result.get(j).getStartDate()).append(" ").append(records.get(i).getStartDate());
                removeIndex = j;
                break;
            }

            if (removeIndex >= 0 && removeIndex < result.size()) {
                result.remove(removeIndex);
            }
        }

        return result;
    }
}
