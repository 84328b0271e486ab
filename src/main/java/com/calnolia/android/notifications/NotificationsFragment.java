/*
 * Shows the logged-in user's notifications. On first view it asks for a new-count per notification
 * type, fills a strip of count badges for the nonzero ones, then loads the first page of
 * notifications and adds more pages as the list scrolls. Both results arrive through the
 * NotificationService listener callbacks, which switch a ViewAnimator between the list (child 1)
 * and a message view (child 2). Once a non-empty page arrives, the badge strip slides in by
 * animating translationX; tapping it slides it out and detaches it. Tapping a row opens a profile,
 * a comments dialog or a mixes section, depending on the notification type.
 */
package com.calnolia.android.notifications;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.calnolia.android.BaseFragment;
import com.calnolia.android.MainLoggedInActivity;
import com.calnolia.android.R;
import com.calnolia.android.entities.Comment;
import com.calnolia.android.entities.LoggedUser;
import com.calnolia.android.entities.Notification;
import com.calnolia.android.helpers.Utilities;
import com.calnolia.android.mixes.AllCommentsDialog;
import com.calnolia.android.profile.UserManager;
import com.calnolia.android.webcalls.CommentsDownloader;
import com.calnolia.android.webcalls.NotificationService;
import com.raltaren.superlistview.OnMoreListener;
import com.raltaren.superlistview.SuperListview;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own listener for service results, for taps on row sub-views passed on by the
 * adapter, and for whole-row clicks.
 */
public class NotificationsFragment extends BaseFragment  implements NotificationService.OnNotificationListListener, View.OnClickListener, AdapterView.OnItemClickListener {

    private NotificationService notificationService;
    private NotificationListAdapter notificationListAdapter;
    private LoggedUser user;
    /**
     * Set once any non-empty page has been shown. From then on, empty pages and errors keep the
     * list, and a recreated view skips fetching the counts again.
     */
    private boolean loadedList;
    private SuperListview notificationList;
    private TextView lblMessage;
    private LinearLayout countsHolder;
    /**
     * Measured width of one badge, taken from the comment badge before its first draw. Every badge
     * is treated as this wide when the strip offsets are computed.
     */
    private int buttonWidth;
    /**
     * End translationX of the strip's entry slide: screenWidth minus buttonWidth for each badge
     * that was added.
     */
    private int postionToMoveX;
    /**
     * Becomes true once any count is positive and is never reset.
     */
    private boolean hasNewNotification;
    /**
     * Badges in the holder's layout order. Index i receives counts[i], so the layout order must
     * match the order of the counts array the service returns.
     */
    private ArrayList<TextView> notificationIconsArray;
    private TextView newComment;
    private TextView newLike;
    private TextView newFollower;
    private TextView newRerock;
    private TextView newMix;
    private TextView newFollowRerock;
    private TextView newMostPop;
    private TextView newTrending;
    /**
     * Notification type strings, compared case-insensitively in notificationAction.
     */
    private final String TYPE_FOLLOWER_REROCK = "followARerocker";
    private final String TYPE_MIX = "newMix";
    private final String TYPE_REROCK = "youGotRerocked";
    private final String TYPE_FOLLOWER = "newFollower";
    private final String TYPE_LIKE = "newLike";
    private final String TYPE_Comment = "newComment";
    private final String TYPE_MOSTPOP = "dailyMostPopular";
    private final String TYPE_TRENDING = "dailyTrending";
    private ViewAnimator viewAnimator;
    private int screenWidth;
    /**
     * Set when any slide starts, so a later page never runs the entry slide again.
     */
    private boolean didStartAnimation;
    /**
     * Tells the end of the entry slide apart from the end of an exit slide.
     */
    private boolean firstTimeAnimation = true;

    public NotificationsFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        notificationService = new NotificationService(getActivity());
        notificationService.setOnNotificationListListener(this);
        notificationListAdapter = new NotificationListAdapter(getActivity());
        // The adapter passes taps on its mix and profile views to onClick below.
        notificationListAdapter.setOnMixClickListener(this);
        notificationListAdapter.setOnProfileClickListener(this);
        user = UserManager.with(getActivity()).getUser();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.notification, container, false);
        countsHolder = (LinearLayout) rootView.findViewById(R.id.countsHolder);
        viewAnimator = (ViewAnimator)rootView.findViewById(R.id.viewAnimator);
        
        newComment = (TextView)countsHolder.findViewById(R.id.lblNewComments);
        newLike = (TextView)countsHolder.findViewById(R.id.lblNewLikes);
        newFollower = (TextView)countsHolder.findViewById(R.id.lblNewFollowers);
        newRerock = (TextView)countsHolder.findViewById(R.id.lblNewRerocks);
        newMix = (TextView)countsHolder.findViewById(R.id.lblNewMix);
        newFollowRerock = (TextView)countsHolder.findViewById(R.id.lblNewFollowRerock);
        newMostPop = (TextView)countsHolder.findViewById(R.id.lblMostPop);
        newTrending = (TextView)countsHolder.findViewById(R.id.lblTrending);
        
        lblMessage = (TextView)rootView.findViewById(R.id.lblMessage);
        notificationList =(SuperListview) rootView.findViewById(R.id.notificationList);
        notificationList.setOnItemClickListener(this);
        notificationList.setAdapter(notificationListAdapter);
        notificationList.setupMoreListener(new OnMoreListener() {

            @Override
            public void onMoreAsked(int numberOfItems, int numberBeforeMore, int currentItemPos) {
                getNotifications(true);
            }
        }, 1);

        // Captured before the pre-draw pass empties the holder, so the badges can still be reached
        // by index when the counts arrive.
        notificationIconsArray = new ArrayList<TextView>();
        for (int i = 0; i < countsHolder.getChildCount(); i++) {
            notificationIconsArray.add((TextView)countsHolder.getChildAt(i));
        }

        ViewTreeObserver vto = newComment.getViewTreeObserver();
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

            @Override
            public boolean onPreDraw() {
                // Measure one count button once, then empty the holder until counts arrive
                newComment.getViewTreeObserver().removeOnPreDrawListener(this);
                buttonWidth = newComment.getMeasuredWidth();
                countsHolder.removeAllViewsInLayout();
                return true;
            }
        });
        
        // On tablets the navigation drawer width is subtracted, so all strip offsets are measured
        // against the display width minus the drawer.
        int menuDrawerWidth = 0;
        if (Utilities.isTablet(getActivity())){
            menuDrawerWidth = (int) getResources().getDimension(R.dimen.navigation_drawer_width);
        }
        screenWidth = Utilities.getDisplayWidth(getActivity()) - menuDrawerWidth;
        
        countsHolder.setClickable(false);
        countsHolder.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Example: two 120 px badges with screenWidth 1080 slide from 840, where the entry
                // slide ended, to 1320, which is fully past screenWidth.
                int nbrChildren = countsHolder.getChildCount();
                int totalButtonWidth = (buttonWidth * nbrChildren);
                animateEntry(v, screenWidth - totalButtonWidth, screenWidth + totalButtonWidth);
            }
        });
        
        // An instance whose list has already loaded shows it again without any request. Otherwise
        // the counts are fetched first, and the first page is requested after they arrive.
        if (!loadedList) {
            getCounts();
        } else {
            setView(1);
        }

        return rootView;
    }

    private void getCounts() {
        notificationService.getNewNotificationCounts(user);
    }

    /**
     * false asks for the first page and true for the next one. Both result callbacks clear the
     * loading flag and the progress.
     */
    private void getNotifications(boolean pagination) {
        notificationList.setLoadingMore(true);
        notificationList.showMoreProgress();
        notificationService.getNotifications(user, pagination);
    }

    private void setMessage(String message) {
        setView(2);
        lblMessage.setText(message);
    }

    /**
     * Child 1 holds the list and child 2 holds the message text.
     */
    private void setView(int view) {
        if (viewAnimator.getDisplayedChild() != view) {
            viewAnimator.setDisplayedChild(view);
        }
    }

    @Override
    public void onClick(View v) {
        // Row sub-views carry the target id as a String tag. Taps on views with other ids are
        // ignored.
        switch (v.getId()) {
        case R.id.imgUserImg:
            String userId = (String)v.getTag();
            goToUserProfile(userId);
            break;
        case R.id.mixImageCover:
            String mixId = (String)v.getTag();
            goToPlayer(mixId);
            break;
        default:
            break;
        }
    }

    @Override
    public void onNotificationList(List<Notification> list) {
        notificationList.setLoadingMore(false);
        notificationList.hideMoreProgress();
        // A null list leaves the current view as it is. An empty first page switches to the
        // message view; an empty later page keeps the loaded list.
        if (list != null) {
            if (list.size() > 0) {
                loadedList = true;
                notificationListAdapter.setNotification(list);
                setView(1);
                // Only the first non-empty page that arrives while there are new counts runs the
                // entry slide. Example: with two 120 px badges and screenWidth 1080, the strip
                // slides from translationX 0 to 840.
                if (!didStartAnimation && hasNewNotification) {
                    animateEntry(countsHolder, 0, postionToMoveX);
                }
            } else if (!loadedList) {
                setMessage("No notifications");
            }
        }
        
    }

    @Override
    public void onNotificationCount(Integer[] counts) {
        // Works in two passes. The first finds whether any count is positive; the second adds a
        // badge for each positive count, in index order. counts must not be longer than
        // notificationIconsArray. Example: counts {3,0,1} with buttonWidth 120 and screenWidth
        // 1080 add the first and third badges, set to "3" and "1", and leave postionToMoveX at
        // 840.
        int nbrCounts = counts.length;
        for (int count : counts) {
            if (count > 0) {
                hasNewNotification = true;
                break;
            }
        }
        
        if (hasNewNotification) {
            postionToMoveX = screenWidth; 
            for (int i = 0; i < nbrCounts; i++) {
                int nbrNotifications = counts[i];
                if (nbrNotifications > 0) {
                    TextView v = notificationIconsArray.get(i);
                    v.setText(String.valueOf(nbrNotifications));
                    postionToMoveX -= buttonWidth;
                    countsHolder.addView(v);
                }
            }
            
        }
        // The first page is requested only after the counts arrive, so postionToMoveX is set
        // before the entry slide can start. This runs whether or not any count was positive.
        getNotifications(false);
    }
    
    private void animateEntry(View view, int start, int positionToMove) {
        // Animates translationX over 2000 ms. The same listener serves both the entry slide and
        // the exit slide.
        ObjectAnimator animate = ObjectAnimator.ofFloat(view, "translationX", start, positionToMove);
        animate.setDuration(2000);
        animate.addListener(new Animator.AnimatorListener() {
            
            @Override
            public void onAnimationStart(Animator animation) {
                didStartAnimation = true;
            }
            
            @Override
            public void onAnimationRepeat(Animator animation) {
                
            }
            
            // The first completed animation is the entry, after which taps are allowed. Any later
            // completion follows the exit slide and detaches the holder from its parent, unless an
            // earlier exit slide (a second tap) already did.
            @Override
            public void onAnimationEnd(Animator animation) {
                if (firstTimeAnimation) {
                    firstTimeAnimation = false;
                    countsHolder.setClickable(true);
                } else if (countsHolder.getParent() != null) {
                    ((ViewGroup)countsHolder.getParent()).removeView(countsHolder);
                }
            }
            
            @Override
            public void onAnimationCancel(Animator animation) {
                
            }
        });
        animate.start();
    }

    @Override
    public void onNotificationListError(String msg) {
        // A failed later page keeps the loaded list.
        notificationList.setLoadingMore(false);
        notificationList.hideMoreProgress();
        if (!loadedList) {
            setMessage(msg);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        notificationAction(notificationListAdapter.getItem(position));
    }

    private void notificationAction(Notification notification) {
        // Because equalsIgnoreCase is called on the constant, a null type matches nothing, and a
        // type that matches none of the constants leads to no action. The follower, follow-rerock,
        // like, mix and rerock types all open the sender's profile. Most-popular opens mixes
        // section 1 and trending opens section 0.
        if (TYPE_Comment.equalsIgnoreCase(notification.getNotificationType())) {
            downloadComments(notification.getMix().getId());
        } else if (TYPE_FOLLOWER.equalsIgnoreCase(notification.getNotificationType())) {
            viewUserProfile(notification);
        } else if (TYPE_FOLLOWER_REROCK.equalsIgnoreCase(notification.getNotificationType())) {
            viewUserProfile(notification);
        } else if (TYPE_LIKE.equalsIgnoreCase(notification.getNotificationType())) {
            viewUserProfile(notification);
        } else if (TYPE_MIX.equalsIgnoreCase(notification.getNotificationType())) {
            viewUserProfile(notification);
        } else if (TYPE_REROCK.equalsIgnoreCase(notification.getNotificationType())) {
            viewUserProfile(notification);
        } else if (TYPE_MOSTPOP.equalsIgnoreCase(notification.getNotificationType())) {
            goToMixes(1);
        } else if (TYPE_TRENDING.equalsIgnoreCase(notification.getNotificationType())) {
            goToMixes(0);
        }
    }

    private void viewUserProfile(Notification notification) {
        // Notifications without a user are ignored.
        if (notification.getUser() != null) {
            String userId = notification.getUser().getId();
            goToUserProfile(userId);
        }
    }

    private void downloadComments(String id) {
        // Without a network connection the tap does nothing. With one, the dialog opens once the
        // comments have downloaded.
        if (Utilities.hasNetworkConnection(getActivity())) {
            CommentsDownloader commentsDownloader = new CommentsDownloader(getActivity());
            commentsDownloader.setOnCommentsDownloaded(new CommentsDownloader.OnCommentsDownloaded() {
                
                @Override
                public void gotComments(List<Comment> comments, String msg) {
                    showAllComments(comments);
                }
            });
            commentsDownloader.getCommentForMix(id);
        }
    }

    private void showAllComments(List<Comment> comments) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        // Any dialog already shown under the same tag is removed in the same transaction, so at
        // most one comments dialog is open at a time. The transaction goes on the back stack, so
        // Back reverses it.
        Fragment prev = getChildFragmentManager().findFragmentByTag("commentdialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        // Create and show the dialog.
        DialogFragment newFragment = AllCommentsDialog.newInstance(new ArrayList<Comment>(comments));
        newFragment.show(ft, "commentdialog");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be MainLoggedInActivity, which is told that the notification section is
        // showing. Any other host fails at attach, with a message naming that activity.
        try {
            ((MainLoggedInActivity) activity).onSectionAttached(R.id.btn_menu_notification);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must be the parent of this fragment");
        }
    }
}
