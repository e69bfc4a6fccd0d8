/*
 * Shows each PopupInfo in a shared list as an order card: message texts, an optional image, a
 * loading overlay, and either the duration choices or the confirmed section. Each view holder
 * sends its cancel, 3-minute, 5-minute and invoke buttons straight to the single
 * PopupClickListener given by OverlayService. The custom-duration submit button first passes that
 * holder's seek-bar minutes to the same listener. The list is kept by reference, so changes made
 * by its owner show after the adapter is notified. The image id is read at bind time, so
 * setPopupImageResourceId affects only items bound after the call.
 */
package com.lorbero.externaloverlay.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorbero.externaloverlay.OverlayService;
import com.lorbero.externaloverlay.R;
import com.lorbero.externaloverlay.model.PopupInfo;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class PopupAdapter extends RecyclerView.Adapter<PopupAdapter.PopupViewHolder> {
    /**
     * Held by reference, not copied; adapter positions index straight into this list.
     */
    private List<PopupInfo> popups;
    private OverlayService.PopupClickListener popupClickListener;
    private Context mContext;
    /**
     * 0 means no image, and bound items then hide their image view.
     */
    private int popupImageResourceId = 0;

    public PopupAdapter(Context mContext, List<PopupInfo> popups, OverlayService.PopupClickListener popupClickListener) {
        this.mContext = mContext;
        this.popups = popups;
        this.popupClickListener = popupClickListener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @NonNull
    @Override
    public PopupViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the item view itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.order_popup, viewGroup, false);

        // With a single view type it is 0, so every holder receives popups.get(0).
        return new PopupViewHolder(this.mContext, v, this.popups.get(viewType), this.popupClickListener);
    }

    @Override
    public void onBindViewHolder(@NonNull PopupViewHolder holder, int i) {
        Log.d("RNExternalOverlay", "onBindViewHolder " + i);
        PopupInfo popup = popups.get(i);
        if(this.popupImageResourceId != 0) {
            holder.imageView.setImageResource(this.popupImageResourceId);
        } else {
            holder.imageView.setVisibility(View.GONE);
        }
        holder.orderMessage.setText(popup.getMessage());
        if(popup.hasMessageBold()) {
            holder.orderMessageBold.setVisibility(View.VISIBLE);
            holder.orderMessageBold.setText(popup.getMessageBold());
        } else {
            holder.orderMessageBold.setVisibility(View.GONE);
        }
        if(popup.hasMessageLong()) {
            holder.orderMessageLong.setVisibility(View.VISIBLE);
            holder.orderMessageLong.setText(popup.getMessageLong());
        } else {
            holder.orderMessageLong.setVisibility(View.GONE);
        }
        if(popup.isPending()) {
            // bringToFront lifts the loading overlay above the card's other views, and its tint
            // with alpha 50 of 255 dims the card. Its touch listener in init swallows taps while
            // it is shown.
            holder.loadingContainer.bringToFront();
            holder.loadingContainer.setBackgroundColor(Color.argb(50, 0, 0, 0));
            holder.loadingContainer.setVisibility(View.VISIBLE);
        } else {
            holder.loadingContainer.setVisibility(View.GONE);
        }
        // A confirmed popup hides the duration choices. Both branches hide the custom-duration
        // picker, so every bind closes it.
        if(popup.isConfirmed()) {
            holder.unconfirmedContainer.setVisibility(View.GONE);
            holder.customDurationContainer.setVisibility(View.GONE);
            holder.confirmedContainer.setVisibility(View.VISIBLE);
        } else {
            holder.unconfirmedContainer.setVisibility(View.VISIBLE);
            holder.customDurationContainer.setVisibility(View.GONE);
            holder.confirmedContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return popups.size();
    }

    /**
     * Rounds half up. new BigDecimal(double) keeps the exact binary value, so 2.675 is really
     * 2.67499… and rounds to 2.67 at two places. Negative places throw.
     */
    private static double round(double value, int places) {
        if (places < 0) throw new IllegalArgumentException();

        BigDecimal bd = new BigDecimal(value);
        bd = bd.setScale(places, RoundingMode.HALF_UP);
        return bd.doubleValue();
    }

    public void setPopupImageResourceId(int resourceId) {
        this.popupImageResourceId = resourceId;
    }

    /**
     * Caches the card's views and wires its listeners once, at creation; binding later changes
     * only text and visibility.
     */
    static class PopupViewHolder extends RecyclerView.ViewHolder {
        private TextView orderMessage;
        private TextView orderMessageBold;
        private TextView orderMessageLong;
        private ImageView imageView;
        private Button buttonCancel;
        private Button button3min;
        private Button button5min;
        private Button buttonChoose;
        private Button buttonChooseSubmit;
        private LinearLayout customDurationContainer;
        private Button buttonInvoke;
        private OverlayService.PopupClickListener popupClickListener;
        private SeekBar seekBar;
        private View loadingContainer;
        private View unconfirmedContainer;
        private View confirmedContainer;
        /**
         * Minutes range from 1 to 15, starting at 6.
         */
        private int initialCustomDuration = 6;
        private final int minimumCustomDuration = 1;
        private int maximumCustomDuration = 15;
        /**
         * Minutes chosen on this popup; handed to the shared listener only when this popup submits.
         */
        private int customDuration;
        private Context mContext;

        PopupViewHolder(Context mContext, View itemView, PopupInfo popup, OverlayService.PopupClickListener popupClickListener) {
            super(itemView);
            this.mContext = mContext;
            this.popupClickListener = popupClickListener;
            this.loadingContainer = itemView.findViewById(R.id.loading_container);
            this.unconfirmedContainer = itemView.findViewById(R.id.unconfirmed_container);
            this.confirmedContainer = itemView.findViewById(R.id.confirmed_container);
            this.imageView = itemView.findViewById(R.id.popup_image);
            this.orderMessage = itemView.findViewById(R.id.order_message);
            this.orderMessageBold = itemView.findViewById(R.id.order_message_bold);
            this.orderMessageLong = itemView.findViewById(R.id.order_message_long);
            this.buttonCancel = itemView.findViewById(R.id.button_cancel);
            this.button3min = itemView.findViewById(R.id.button_3min);
            this.button5min = itemView.findViewById(R.id.button_5min);
            this.buttonChoose = itemView.findViewById(R.id.button_choose);
            this.buttonChooseSubmit = itemView.findViewById(R.id.button_choose_submit);
            this.buttonInvoke = itemView.findViewById(R.id.button_invoke);
            this.customDurationContainer = itemView.findViewById(R.id.custom_duration_container);
            this.seekBar = itemView.findViewById(R.id.custom_duration);

            init();
        }

        private void init() {
            // Sets the initial 6 minutes before the user touches anything, so a submit without
            // dragging sends 6.
            setCustomDuration(this.initialCustomDuration);
            // The seek bar counts from 0, so progress is minutes minus the minimum: 6 minutes is
            // progress 5, and max 14 means 15 minutes. Setting progress before max works because
            // the default max of 100 does not clamp 5.
            seekBar.setProgress(this.initialCustomDuration - minimumCustomDuration);
            seekBar.setMax(maximumCustomDuration - minimumCustomDuration);

            buttonChoose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each press of the choose button shows or hides the picker.
                    int newVisibility = customDurationContainer.getVisibility() == View.GONE ? View.VISIBLE : View.GONE;
                    customDurationContainer.setVisibility(newVisibility);
                }
            });
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Maps progress back to minutes, e.g. progress 9 gives 10. It runs for code
                    // changes too, since fromUser is ignored.
                    setCustomDuration(progress + minimumCustomDuration);
                }
                public void onStartTrackingTouch(SeekBar seekBar) {}
                public void onStopTrackingTouch(SeekBar seekBar) {}
            });

            // These buttons share one listener, which gets only the clicked view, with no duration
            // passed first.
            buttonCancel.setOnClickListener(this.popupClickListener);
            button3min.setOnClickListener(this.popupClickListener);
            button5min.setOnClickListener(this.popupClickListener);
            buttonChooseSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The duration is set just before onClick, so the shared listener reads this
                    // popup's minutes for this click.
                    popupClickListener.setCustomDuration(customDuration);
                    popupClickListener.onClick(v);
                }
            });
            buttonInvoke.setOnClickListener(this.popupClickListener);
            // Returning true takes every touch on the overlay, so buttons under it can't be
            // pressed while loading.
            loadingContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true; // block touches on the popup while loading
                }
            });
        }

        private void setCustomDuration(int minutes) {
            // Kept on this holder, so other popups' seek bars and new holders leave it alone.
            this.customDuration = minutes;
            // The label shows the choice, e.g. the "choose" string, then 6, then the "minutes"
            // string, joined by spaces.
            buttonChooseSubmit.setText(mContext.getString(R.string.choose) + " " + minutes + " " + mContext.getString(R.string.minutes));
        }
    }
}
