/*
 * Checks the More tab end to end against the test backend. It covers the row list and how offline
 * mode, losing the network and the "show_subscription_page" preference change it, a category
 * page's HTML, the FAQ's sectioned questions, and the subscription screen with billing that never
 * completes a purchase. Each test starts with openMore, pushes screens by tapping rows and finds
 * them with pushed. Billing outcomes are read from AppBillingExecuter's static queue and running
 * flag, and tracked events from the log lines of the tracking library's tag.
 */
package com.solvanix.zenfie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.solvanix.zenfie.activities.AppTabs;
import com.solvanix.zenfie.business.AppBillingExecuter;
import com.solvanix.zenfie.fragments.QuestionsFragment;
import com.solvanix.zenfie.fragments.SubcontentDetailFragment;
import com.solvanix.zenfie.fragments.SubscriptionFragment;
import com.solvanix.zenfie.host.AppDriver;
import com.solvanix.zenfie.utils.AppUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The More tab: its list, a category page, the FAQ and the subscription screen. */
public class MoreTest extends MoreTabTest {

    /** J26: the backend's categories plus the fixed entries; a category opens its page with the backend's HTML. */
    @Test
    public void moreListShowsCategoriesAndFixedEntriesAndOpensACategorysPage() throws Exception {
        openMore();
        // The first three rows go away without a network (see the next test), while the other five
        // stay.
        assertEquals(List.of("Articles", "Conseils", "FAQ", "Daily reminder", "Alarms", "Subscription",
                "Offline mode", "Settings"), rowTitles());
        tapRow("Articles");
        SubcontentDetailFragment page = pushed(SubcontentDetailFragment.class);
        WebView web = page.getView().findViewById(R.id.content_details_txt_view);
        // The page loads its HTML later, so the test polls for it. The recorded load data is
        // decoded from base64 as UTF-8 before comparing.
        assertTrue(AppDriver.runUntil(() -> shadowOf(web).getLastLoadData() != null, 10000));
        String html = new String(Base64.decode(shadowOf(web).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8);
        assertEquals("<p>Des études suggèrent un effet sur le stress.</p>", html);
    }

    /** The More list: server items then fixed entries; offline mode keeps only the fixed ones, no network drops the server's, no subscription flag drops Subscription. */
    @Test
    public void moreListMergesServerAndFixedEntries() throws Exception {
        openMore();
        List<String> all = rowTitles();
        // Offline mode leaves only four entries, and turning it off must bring back exactly the
        // earlier list.
        setOfflineMode(true);
        assertEquals(List.of("Daily reminder", "Alarms", "Offline mode", "Settings"), rowTitles());
        setOfflineMode(false);
        assertEquals(all, rowTitles());

        // Without a network the first three rows go, but Subscription stays while the
        // show_subscription_page preference is set. Removing that preference hides Subscription
        // too.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ViewGroup bar = app.findViewById(R.id.tabs);
        // Leaving More for Infos and coming back makes the tab show its list again with the
        // changed state.
        bar.getChildAt(AppTabs.INFO_TAB).performClick();
        bar.getChildAt(4).performClick();
        AppDriver.settle(300);
        assertEquals(List.of("Daily reminder", "Alarms", "Subscription", "Offline mode", "Settings"), rowTitles());
        AppUtils.removeSharedPreferences(app, "show_subscription_page");
        bar.getChildAt(AppTabs.INFO_TAB).performClick();
        bar.getChildAt(4).performClick();
        AppDriver.settle(300);
        assertEquals(List.of("Daily reminder", "Alarms", "Offline mode", "Settings"), rowTitles());
    }

    /** J25: billing unpaid: no prices, no subscription, purchases end unpaid, restore fails, info shows. */
    @Test
    public void subscriptionScreenStaysUnpaid() throws Exception {
        openMore();
        tapRow("Subscription");
        SubscriptionFragment sub = pushed(SubscriptionFragment.class);
        View view = sub.getView();
        // With no purchase made, the status line says there is no active subscription.
        AppDriver.settle(500);
        assertEquals(app.getString(R.string.SUBSCRIPTION_SCREEN_NO_ACTIVE_SUBSCRIPTION), text(view, R.id.fourth_text));
        String perMonth = app.getString(R.string.SUBSCRIPTION_SCREEN_SUBSCRIPTION_TEXT_PER_MONTH).toUpperCase();
        // With no prices from billing, both price labels show the per-month text in upper case.
        assertEquals(perMonth, text(view, R.id.subscribe_monthly_price));
        assertEquals(perMonth, text(view, R.id.subscribe_yearly_price));
        // One tap on the monthly label and one on the yearly price, each starting a purchase
        // attempt.
        view.findViewById(R.id.subscribe_monthly_text).performClick();
        view.findViewById(R.id.subscribe_yearly_price).performClick();
        AppDriver.settle(500);
        // Both attempts ran to their end, unpaid: the queue moved on and no success was tracked.
        assertTrue(AppBillingExecuter.tasksQueue.isEmpty());
        assertFalse(AppBillingExecuter.runnig);
        // Compared against trackedEvents, which strips the "event: " and " value: " parts from
        // each log line.
        assertTrue(trackedEvents().containsAll(List.of("Click monthly subscribe", "Click yearly subscribe")));
        assertFalse(trackedEvents().contains("Click monthly subscribe and subscribe"));
        assertFalse(trackedEvents().contains("Click yearly subscribe and subscribe"));
        assertEquals(app.getString(R.string.SUBSCRIPTION_SCREEN_NO_ACTIVE_SUBSCRIPTION), text(view, R.id.fourth_text));
        view.findViewById(R.id.restore_rounded_text_view).performClick();
        // Restore finds nothing and shows the failure toast, polled for up to 10 s.
        assertTrue(AppDriver.runUntil(() -> app.getString(R.string.RESTORE_FAILIER_MESSAGE).equals(ShadowToast.getTextOfLatestToast()), 10000));
        view.findViewById(R.id.restor_info_img_sub).performClick();
        // The info icon opens a popup whose text view holds the restore explanation.
        PopupWindow info = shadowOf(app.getApplication()).getLatestPopupWindow();
        assertNotNull(info);
        assertEquals(app.getString(R.string.RESTORE_INFO_TEXT), text(info.getContentView(), R.id.info_dialog_txt_view));
    }

    /** J27: the backend's questions by section; tapping one shows its answer, tapping another closes the first. */
    @Test
    public void faqShowsQuestionsBySectionAndOneAnswerAtATime() throws Exception {
        openMore();
        tapRow("FAQ");
        QuestionsFragment faq = pushed(QuestionsFragment.class);
        // The questions list is found by view id 1000, and the rows sit in the HeaderListView's
        // inner ListView.
        ListView questions = ((HeaderListView) faq.getView().findViewById(1000)).getListView();
        // Five children are expected, two section headers and three questions, all laid out at
        // once.
        assertTrue(AppDriver.runUntil(() -> questions.getChildCount() == 5, 10000));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < questions.getChildCount(); i++) {
            View row = questions.getChildAt(i);
            // Section headers are plain TextViews and get a "# " prefix to tell them from question
            // rows, whose title sits in faq_title.
            shown.add(row instanceof TextView ? "# " + ((TextView) row).getText() : text(row, R.id.faq_title));
        }
        assertEquals(List.of("# L'application", "Faut-il un compte ?", "Puis-je écouter hors ligne ?",
                "# La pratique", "Combien de temps par jour ?"), shown);
        // Position 1 is the first question of the first section, and position 4 is the question of
        // the second section. Opening the second must close the first answer.
        tapQuestion(questions, 1);
        assertEquals(List.of("Non, mais il garde vos statistiques."), openAnswers(questions));
        tapQuestion(questions, 4);
        assertEquals(List.of("Dix minutes pour commencer."), openAnswers(questions));
    }

    // --- helpers ---

    private static void tapQuestion(ListView questions, int position) throws Exception {
        // The tap goes on the row's header layout rather than on the whole row.
        questions.getChildAt(position).findViewById(R.id.faq_header_layout).performClick();
        AppDriver.settle(200);
    }

    /**
     * Collects the text of every visible answer view. Rows without one, such as section headers,
     * are skipped by the null check.
     */
    private static List<String> openAnswers(ListView questions) {
        List<String> open = new ArrayList<>();
        for (int i = 0; i < questions.getChildCount(); i++) {
            View answer = questions.getChildAt(i).findViewById(R.id.faq_content_details);
            if (answer != null && answer.getVisibility() == View.VISIBLE) {
                open.add(((TextView) answer).getText().toString());
            }
        }
        return open;
    }

    /**
     * Each line logged under this tag has "event: " and " value: " removed. For example, "event:
     * Click monthly subscribe value: " becomes "Click monthly subscribe".
     */
    private static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyerLib")) {
            events.add(item.msg.replace("event: ", "").replace(" value: ", ""));
        }
        return events;
    }
}
