/*
 * Recycler adapter that lists country region codes in case-insensitive order, each row showing the
 * code and its dialling prefix. The constructor sorts the static CountryCodes.countries array in
 * place, and the list read by getItemCount and onBindViewHolder is a view of that same array, so
 * both see the sorted order. Tapping a row hands the prefix string, with its leading plus, to the
 * listener given at construction.
 */
package fr.lanrero.lanrero.dialogs.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import fr.lanrero.lanrero.R;
import fr.lanrero.lanrero.utils.CountryCodes;

import java.util.Arrays;
import java.util.List;

public class CountryCodeAdapter extends RecyclerView.Adapter<CountryCodeAdapter.CountryCodeViewHolder> {
    /**
     * Adding or removing through this list throws, since it is a fixed-size view of the array.
     */
    private List<String> countryCodes = Arrays.asList(CountryCodes.countries);
    private OnCountrySelectedListener listener;

    public CountryCodeAdapter(OnCountrySelectedListener listener) {
        this.listener = listener;
        // The list is backed by this array, so sorting the array sorts the list too
        Arrays.sort(CountryCodes.countries, String.CASE_INSENSITIVE_ORDER);
    }

    @Override
    @NonNull
    public CountryCodeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new CountryCodeViewHolder(inflater.inflate(R.layout.item_country_code, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CountryCodeViewHolder holder, final int position) {
        // The prefix comes from PhoneNumberUtil's getCountryCodeForRegion on the row's code and is
        // captured by the click listener below.
        String phoneCode = "+"+PhoneNumberUtil.getInstance().getCountryCodeForRegion(countryCodes.get(position));
        ((TextView) holder.itemView.findViewById(R.id.textView_country_code)).setText(countryCodes.get(position)+" - "+phoneCode);
        // A new listener is set on every bind and replaces the one left from the row this recycled
        // view showed before, so a tap always reports the current row's prefix.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCountrySelected(phoneCode);
            }
        });
    }

    @Override
    public int getItemCount() {
        return countryCodes.size();
    }

    static class CountryCodeViewHolder extends RecyclerView.ViewHolder {
        public CountryCodeViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Receives "+" followed by the number from getCountryCodeForRegion; libphonenumber returns 0
     * for a region it does not know, which gives "+0".
     */
    public interface OnCountrySelectedListener {
        void onCountrySelected(String countryCode);
    }
}
