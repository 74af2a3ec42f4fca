/*
 * Renders one pricing page of the pager, choosing a layout and the offer shown from its page type,
 * 0 to 3. newInstance stores the type in the arguments, and setPurchases must be called before the
 * view is built so updateStats has a product to read. onCreateView reads the type back and
 * inflates the matching layout, then onViewCreated fills in the prices and the discount text.
 * updateSelection may be called at any time but only toggles the radio button once the view
 * exists.
 */
package onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import achievements.RemoteConfigReader;

import app.resources.ResourceIds2;
import app.resources.ResourceIdsMain;
import app.resources.ViewIds;

import com.norvotix.utils.AppUtils;
import com.norvotix.widgets.textview.TextViewCustom;

import model3.Setting;

import java.util.ArrayList;

public class ProgressPageFragment extends Fragment {

    public View rootView;
    public RadioButton radioButton;
    /**
     * Read from the "arg_1" argument in onCreateView; stays 0 when there are no arguments.
     */
    public int pageType;
    /**
     * Product this page prices; it is null when the adapter found no match, and then updateStats
     * stops at its first use, so the page keeps its layout defaults.
     */
    public Setting purchase;
    /**
     * Full product list, needed by type 1 to find the subscription product for its discount.
     */
    public ArrayList purchases;

    public static ProgressPageFragment newInstance(int pageType) {
        ProgressPageFragment fragment = new ProgressPageFragment();
        Bundle args = new Bundle();
        // Arguments survive the fragment being recreated by the system, unlike plain fields such
        // as purchase.
        args.putInt("arg_1", pageType);
        fragment.setArguments(args);
        return fragment;
    }

    public void updateSelection(int pageType) {
        if (radioButton != null) {
            // Checked only on the page whose type equals the selected position, and cleared on all
            // the others.
            radioButton.setChecked(this.pageType == pageType);
        }
    }

    public void setPurchases(Setting purchase, ArrayList list) {
        this.purchase = purchase;
        this.purchases = list;
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Used when there are no arguments or the type is outside 0 to 3.
        int layoutRes = ResourceIdsMain.defaultPageLayout;
        Bundle b = getArguments();
        if(b!=null) {
            pageType = b.getInt("arg_1");
            switch (pageType) {
                case 0:
                    layoutRes = ResourceIdsMain.subscriptionPageLayout;
                    break;
                case 1:
                    layoutRes = ResourceIdsMain.familyPageLayout;
                    break;
                case 2:
                case 3:
                    layoutRes = ResourceIdsMain.planPageLayout;
                    break;
            }
        }
        return inflater.inflate(layoutRes, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
        // Any exception while filling the page is caught and ignored, so a null purchase or a
        // missing view leaves the page partly filled rather than crashing.
        try {
            updateStats();
        } catch (Exception e) {

        }

    }

    private void updateStats() {
        // Kept for updateSelection, which does nothing until this runs.
        radioButton = rootView.findViewById(ViewIds.planRadioButton);
        ((TextViewCustom) rootView.findViewById(ViewIds.periodSuffixText)).setText("/" + getActivity().getResources().getString(ResourceIds2.periodLabel));

        switch (pageType) {
            case 0: {
                ((TextViewCustom) rootView.findViewById(ViewIds.planPriceText)).setText(AppUtils.formatMonthlyPrice(getActivity(),purchase.getConfig().getOneMonthOffer().getCurrencyCode(),purchase.getConfig().getOneMonthOffer().getPriceMicros(),purchase.getConfig().getOneMonthOffer().getMonths()));

                int value = -1;

                // discount rounded to the nearest 5 percent
                try {
                    // Micros are millionths of the currency unit, so 10,000,000 micros is 10.0.
                    float monthlyPlanPrice = purchase.getConfig().getOneMonthOffer().getPriceMicros() / 1000000f;
                    float yearlyPlanPrice = purchase.getConfig().getYearlyOffer().getPriceMicros()*12 / 1000000f;
                    float divideFactor = 5f;

                    // The result is 100 minus the monthly-to-(yearly offer times 12) ratio in
                    // percent, rounded to the nearest 5. Example: a monthly price of 10.0 and a
                    // yearly offer of 4.0 give 48.0; 10/48*100 is 20.83, divided by 5 is 4.17,
                    // which rounds to 4; times 5 is 20, so value is 80 and the text shows "80%".
                    value = (100 - 5*Math.round((monthlyPlanPrice/yearlyPlanPrice*100)/divideFactor));

                } catch (Exception e) {

                }

                // A finished computation is 100 minus a multiple of 5, so it is not -1; -1 remains
                // only when an exception skipped the calculation.
                if (value != -1) {
                    TextView percButton = rootView.findViewById(ViewIds.planInfoText);
                    percButton.setText(getActivity().getResources().getString(ResourceIds2.discountFormat,value + "%"));
                }

                TextViewCustom priceView = rootView.findViewById(ViewIds.priceText);
                // The price text is set in a posted runnable, so it is applied on a later pass of
                // the UI thread's message queue rather than immediately.
                priceView.post(new Runnable() {
                    @Override
                    public void run() {
                        priceView.setText(AppUtils.formatPrice(getActivity(), purchase.getConfig().getOneMonthOffer().getCurrencyCode(), purchase.getConfig().getOneMonthOffer().getPriceMicros()));
                    }
                });
                break;
            }

            case 1: {
                ((TextViewCustom) rootView.findViewById(ViewIds.planPriceText)).setText(AppUtils.formatMonthlyPrice(getActivity(),purchase.getConfig().getOneMonthOffer().getCurrencyCode(),purchase.getConfig().getOneMonthOffer().getPriceMicros(),purchase.getConfig().getOneMonthOffer().getMonths()));
                TextViewCustom infoTextViewCustom = rootView.findViewById(ViewIds.planInfoText);

                infoTextViewCustom.post(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the family member count when the runnable runs and formats it as
                        // HTML into the info text.
                        int coppaMax = new RemoteConfigReader().getFamilyNumber(getActivity());
                        infoTextViewCustom.setTextHtml(getActivity().getResources().getString(ResourceIds2.familyMembersText,String.valueOf(coppaMax)));
                    }
                });

                TextViewCustom priceView = rootView.findViewById(ViewIds.priceText);
                priceView.post(new Runnable() {
                    @Override
                    public void run() {
                        priceView.setText(AppUtils.formatPrice(getActivity(), purchase.getConfig().getOneMonthOffer().getCurrencyCode(), purchase.getConfig().getOneMonthOffer().getPriceMicros()));
                    }
                });
                int value = -1;
                try {
                    float monthlyPlanPrice = purchase.getConfig().getOneMonthOffer().getPriceMicros() / 1000000f;
                    float yearlyPlanPrice = 0;

                    // There is no break, so the last product with the subscription name supplies
                    // the price.
                    for(Object o : purchases){
                        Setting purchase = (Setting) o;
                        if(purchase.getName().equalsIgnoreCase("com.fel.one.subscription")) {
                            // Here the yearly offer price is scaled by 72, where type 0 scales it
                            // by 12, and the same rounding follows. Example: a monthly price of
                            // 10.0 against a yearly offer of 4.0 gives 288.0; 10/288*100 is 3.47,
                            // divided by 5 is 0.69, which rounds to 1, so value is 95.
                            yearlyPlanPrice = purchase.getConfig().getYearlyOffer().getPriceMicros() / 1000000f * 72;
                        }
                    }
                    float divideFactor = 5f;
                    value = (100 - 5*Math.round((monthlyPlanPrice/yearlyPlanPrice*100)/divideFactor));
                } catch (Exception e) {

                }
                if (value != -1) {
                    // Unlike type 0, the discount goes to a separate discount view, because the
                    // info view holds the family text.
                    TextView percButton = rootView.findViewById(ViewIds.discountText);
                    percButton.setText(getActivity().getResources().getString(ResourceIds2.discountFormat, value + "%"));
                }

                break;
            }

            // Type 2 shows a count of "1" with the period label, plus the yearly offer's full
            // price without scaling.
            case 2: {
                ((TextViewCustom) rootView.findViewById(ViewIds.monthsCountText)).setText("1");
                ((TextViewCustom) rootView.findViewById(ViewIds.periodText)).setText(getActivity().getResources().getString(ResourceIds2.periodLabel));

                ((TextViewCustom) rootView.findViewById(ViewIds.planPriceText)).setText(AppUtils.formatPrice(getActivity(), purchase.getConfig().getYearlyOffer().getCurrencyCode(), purchase.getConfig().getYearlyOffer().getPriceMicros()));

                TextViewCustom priceView = rootView.findViewById(ViewIds.priceText);
                priceView.post(new Runnable() {
                    @Override
                    public void run() {
                        priceView.setText(AppUtils.formatPrice(getActivity(), purchase.getConfig().getYearlyOffer().getCurrencyCode(), purchase.getConfig().getYearlyOffer().getPriceMicros()));
                    }
                });

                break;
            }
            // Type 3 shows a count of "6" and a monthly price that formatMonthlyPrice derives from
            // the six-month offer and its month count, with the offer's full price below.
            case 3: {
                ((TextViewCustom) rootView.findViewById(ViewIds.monthsCountText)).setText("6");

                ((TextViewCustom) rootView.findViewById(ViewIds.planPriceText)).setText(AppUtils.formatMonthlyPrice(getActivity(), purchase.getConfig().getSixMonthOffer().getCurrencyCode(), purchase.getConfig().getSixMonthOffer().getPriceMicros(),purchase.getConfig().getSixMonthOffer().getMonths()));

                TextViewCustom priceView = rootView.findViewById(ViewIds.priceText);
                priceView.post(new Runnable() {
                    @Override
                    public void run() {
                        priceView.setText(AppUtils.formatPrice(getActivity(), purchase.getConfig().getSixMonthOffer().getCurrencyCode(), purchase.getConfig().getSixMonthOffer().getPriceMicros()));
                    }
                });

                break;
            }
        }

    }
}
