/*
 * Supplies the cover-flow carousel with one view per session, drawing the item at
 * currentlySelectedSessionIndex as a large card and every other item as a narrow numbered tile.
 * The large card reads the stored copy of the session to show whether it was listened to. Its star
 * button flips the preferred flag in memory, saves it through SQLDataSourceHelper, toggles it
 * through PhaseManager and then notifies the listener. Callers set the centred item with
 * setCurrentlySelectedSessionIndex and swap data with refresh, which triggers a redraw. Every call
 * inflates a new view rather than reusing one.
 */
package com.solvanix.zenfie.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.solvanix.zenfie.R;
import com.solvanix.zenfie.business.PhaseManager;
import com.solvanix.zenfie.business.SubscriptionManager;
import com.solvanix.zenfie.client.sql.SQLDataSourceHelper;
import com.solvanix.zenfie.listener.OnGeneralDialogListener;
import com.solvanix.zenfie.listener.TogglePreferredSessionListener;
import com.solvanix.zenfie.model.Phase;
import com.solvanix.zenfie.model.Session;
import com.solvanix.zenfie.ui.GeneralDialog;
import com.solvanix.zenfie.utils.AppUtils;
import com.solvanix.zenfie.utils.UIHelper;

import java.util.List;

public class SessionCarouselAdapter extends FancyCoverFlowAdapter {

    // =========================================================== Members
    private List<Session> sessionsList;

    /**
     * Starts at 0, so the first session is drawn large until the setter is called.
     */
    private int currentlySelectedSessionIndex;

    /**
     * Decides whether the star is shown as a lock, and is passed to PhaseManager when a session is
     * toggled.
     */
    private Phase selectedPhase;

    /**
     * Called after each toggle that passes the login and network check.
     */
    private TogglePreferredSessionListener togglePreferredSessionListener;

    // =========================================================== Constructors
    public SessionCarouselAdapter(List<Session> sessionsList, Phase selectedPhase, TogglePreferredSessionListener togglePreferredSessionListener)
    {
        // The list is kept by reference, so later changes to it show up in getCount and getItem.
        this.sessionsList = sessionsList;

        this.selectedPhase = selectedPhase;

        this.togglePreferredSessionListener = togglePreferredSessionListener;
    }

    // =========================================================== FancyCoverFlowAdapter Methods
    @Override
    public int getCount()
    {
        return sessionsList.size();
    }

    @Override
    public Session getItem(int i)
    {
        return sessionsList.get(i);
    }

    @Override
    public long getItemId(int i)
    {
        // The position doubles as the id, so ids are not stable across refresh calls.
        return i;
    }

    @Override
    public View getCoverFlowItem(int i, View reuseableView, ViewGroup viewGroup)
    {
        View customView = null;

        try {

            // The reusable view is ignored, so each item is inflated from scratch; this lets the
            // width change below apply only to side items.
            customView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.carousel_view, viewGroup, false);

            final Session selectedSession = sessionsList.get(i);

            // Splits where a non-digit is followed by a digit, e.g. "Session 12" gives ["Session
            // ", "12"] and "Part 1 of 2" gives ["Part ", "1 of ", "2"]. A title with no digit
            // after a non-digit has no second piece, so splittedTitle[1] throws and the catch
            // below returns null.
            String splittedTitle[] = selectedSession.getTitle().split("(?<=\\D)(?=\\d)");

            RelativeLayout selectedView = (RelativeLayout) customView.findViewById(R.id.selected_view);

            final RelativeLayout notSelectedView = (RelativeLayout) customView.findViewById(R.id.non_selected_view);

            // Center, big view is presented.
            if (i == currentlySelectedSessionIndex) {

                selectedView.setVisibility(View.VISIBLE);

                notSelectedView.setVisibility(View.GONE);

                TextView textView = ((TextView) customView.findViewById(R.id.carousel_txt_view));

                // Shows the localized label followed by the second piece of the split title, e.g.
                // "12".
                textView.setText(customView.getResources().getString(R.string.SESSION_CHART_STATS_LABEL) + " " + splittedTitle[1]);

                TextView subTitle = ((TextView) customView.findViewById(R.id.carousel_session_details_txt_view));

                subTitle.setText(selectedSession.getSubTitle());

                // The listened state is read from the stored record for this id, not from the
                // in-memory session; a missing record leaves the normal style.
                Session persistedSession = SQLDataSourceHelper.getInstance(viewGroup.getContext()).findSessionByID(selectedSession.getId());
                // Listened session.
                if (persistedSession != null && persistedSession.isListened()) {
                    textView.setTextColor(customView.getResources().getColor(R.color.sessions_screen_carousel_listened_session_title));

                    subTitle.setTextColor(customView.getResources().getColor(R.color.sessions_screen_carousel_listened_session_title));

                    ((ImageView) customView.findViewById(R.id.session_listened_tickmark)).setVisibility(View.VISIBLE);

                    // The text is dimmed to half opacity on top of the listened colour.
                    textView.setAlpha(0.5f);

                    subTitle.setAlpha(0.5f);
                }

                final ImageView sessionlock = (ImageView) customView.findViewById(R.id.session_lock);

                // Evaluated once per bind and captured by the click listener, so a subscription
                // change takes effect only after the item is redrawn.
                final boolean phaseLocked = SubscriptionManager.getInstance().phaseShouldBeLocked(customView.getContext(), selectedPhase);

                if (!phaseLocked) {
                    // When the phase is unlocked, the icon shows a filled star if the session is
                    // preferred and an empty star otherwise.
                    sessionlock.setImageResource(!selectedSession.isPreferred() ? R.drawable.rate_empty_icon : R.drawable.rate_fill_icon);
                }
                else {
                    sessionlock.setImageResource(R.drawable.common_screen_locker_image);
                }

                sessionlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Locked, do nothing.
                        if (phaseLocked) {
                            return;
                        }

                        // The toggle runs only when the user is logged in and the network check
                        // passes; otherwise a dialog explains why nothing changed.
                        if (AppUtils.isUserLogged(view.getContext()) && AppUtils.isConnectingToNetwork(view.getContext(), false)) {
                            if (!selectedSession.isPreferred()) {
                                selectedSession.setPreferred(true);

                                sessionlock.setImageResource(R.drawable.rate_fill_icon);
                            }
                            else {
                                selectedSession.setPreferred(false);

                                sessionlock.setImageResource(R.drawable.rate_empty_icon);
                            }

                            // The flag is stored as well, since the server's answer only ever
                            // sets flags and an unstarred session would stay starred in the lists.
                            try {
                                // A failed save is logged and the toggle continues, so memory and
                                // PhaseManager can end up differing from the database.
                                SQLDataSourceHelper.getInstance(view.getContext()).updateSession(selectedSession, true);
                            } catch (Exception e) {
                                AppUtils.logHandledException(e);
                            }

                            // PhaseManager identifies the session by its index within the phase,
                            // not by its id.
                            int preferredSessionIndex = PhaseManager.getInstance().getSessionIndexId(view.getContext(), selectedSession, selectedPhase);

                            PhaseManager.getInstance().togglePreferredSession(view.getContext(), selectedPhase.getId(), preferredSessionIndex);

                            togglePreferredSessionListener.onTogglePreferredSession();
                        } else {
                            final GeneralDialog dialog = new GeneralDialog(view.getContext(), view.getContext().getString(R.string.PREFERRE_SESSION_DISABLED_ALERT_MESSAGE), view.getContext().getString(R.string.ok_str));

                            dialog.setOnGeneralDialogListener(new OnGeneralDialogListener() {
                                @Override
                                public void onGeneralDialogDismiss() {
                                    // The dialog closes itself when dismissed and needs no further
                                    // handling.
                                    dialog.dismiss();
                                }
                            });

                            dialog.show();
                        }
                    }
                });

                UIHelper.setNavigationBarTitleTextFont(customView.getContext(), textView);

                UIHelper.setShortTextFont(customView.getContext(), subTitle);
            }
            // On sides, small view is presented.
            else {
                selectedView.setVisibility(View.GONE);

                // Side tiles are forced to 120 pixels wide; LayoutParams widths are raw pixels, so
                // the visual size varies with screen density.
                customView.getLayoutParams().width = 120;

                notSelectedView.setVisibility(View.VISIBLE);

                TextView textView = ((TextView) customView.findViewById(R.id.session_number));

                // Session index in the list.
                textView.setText(String.valueOf(i + 1));

                UIHelper.setShortTextFont(customView.getContext(), textView);
            }

            // The first item hides its left separator, the last hides its right one, and middle
            // items show both. In a one-item list, the i == 0 branch wins, so only the right
            // separator shows.
            View right_seperator = customView.findViewById(R.id.right_seperator);

            View left_seperator = customView.findViewById(R.id.left_seperator);

            // First item.
            if (i == 0) {
                right_seperator.setVisibility(View.VISIBLE);

                left_seperator.setVisibility(View.INVISIBLE);
            }
            // Last item.
            else if (i == sessionsList.size() - 1) {
                right_seperator.setVisibility(View.INVISIBLE);

                left_seperator.setVisibility(View.VISIBLE);
            }
            // Middle items.
            else {
                right_seperator.setVisibility(View.VISIBLE);

                left_seperator.setVisibility(View.VISIBLE);
            }

            // Needed so that the changed width of side tiles is applied.
            customView.requestLayout();
        }
        catch (Exception e) {
            // Any failure, including a bad title split, is logged and yields a null view.
            AppUtils.logHandledException(e);

            return null;
        }

        return customView;
    }

    public void refresh(List<Session> sessionsList)
    {
        // Only the list is replaced; the selected index is kept as it was.
        this.sessionsList = sessionsList;

        notifyDataSetChanged();
    }

    public void refresh(List<Session> sessionsList, Phase selectedPhase)
    {
        this.sessionsList = sessionsList;

        // The phase is replaced as well, which changes the lock check for the next bind.
        this.selectedPhase = selectedPhase;

        notifyDataSetChanged();
    }

    public void setCurrentlySelectedSessionIndex(int currentlySelectedSessionIndex) {
        // Does not redraw by itself; the new index is used only on the next getCoverFlowItem
        // calls.
        this.currentlySelectedSessionIndex = currentlySelectedSessionIndex;
    }
}
