/*
 * Shows the recent conversations, with one row per one-to-one contact or group chat, built by a
 * background query of the rich messaging provider and kept current by database and contact
 * observers. A change posts RECENT_LIST_CHANGE to RecentChangeHandler, which queues a batch
 * GetRecentActivityTask in AsyncTaskExecutor. Adding a task cancels a running one, so the newest
 * query replaces it. While the view is inactive or a task is queued, a request is recorded in
 * mUpdateList and replayed later. Results are split between the visible list shared with the
 * adapter and an overflow list that the footer button reveals 25 at a time. On dual-pane layouts
 * the checked row drives an embedded ChatSessionFragment, and deleting a row clears its
 * notifications, drafts, media files and history.
 */
package fi.dormeza.rcshub.application;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.widget.SearchView;

import fi.dormeza.rcshub.R;
import fi.dormeza.rcshub.chat.ChatSessionFragment;
import fi.dormeza.rcshub.chat.ChatUtils;
import fi.dormeza.rcshub.chat.GenericChatSessionHandler;
import fi.dormeza.rcshub.contactsobserver.NotificationService;
import fi.dormeza.rcshub.provider.messagestore.MessageStoreSync;
import fi.dormeza.rcshub.provider.messaging.RichMessaging;
import fi.dormeza.rcshub.provider.messaging.RichMessagingData;
import fi.dormeza.rcshub.provider.settings.RcsSettings;
import fi.dormeza.rcshub.service.LauncherUtils;
import fi.dormeza.rcshub.service.api.client.ClientApiListener;
import fi.dormeza.rcshub.service.api.client.capability.CapabilityApi;
import fi.dormeza.rcshub.service.api.client.eventslog.EventsLogApi;
import fi.dormeza.rcshub.utils.ObjectUtils;
import fi.dormeza.rcshub.utils.PhoneUtils;
import fi.dormeza.rcshub.utils.Utils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

/**
 * A recent view. This fragment view layout (XML) contains a list view for the recent items.
 * 
 */

public class RecentListFragment extends SiltaFragment implements ISiltaActivityFragment,
		MessageDatabaseChangeObserver {
	private static final String DTAG = "RecentListFragment";

	/**
	 * Item id of the single context-menu entry; onContextItemSelected matches on it.
	 */
	public static final int CONTEXT_MENU_ITEM_DELETE_RECENT_ITEM = 255;
	/**
	 * Page size: the initial limit on visible rows and the number of older rows each footer click
	 * reveals.
	 */
	private static final int ITEMS_TO_ADD_AT_A_TIME = 25;
	/**
	 * Handler code for one item streamed by a non-batch task; its Bundle carries "list_item" and
	 * "task_id".
	 */
	private static final int RECENT_LIST_UPDATE = 1;
	/**
	 * Handler code asking for a full reload; RecentChangeHandler answers it by queueing a batch
	 * task.
	 */
	private static final int RECENT_LIST_CHANGE = 2;

	/**
	 * Rows the adapter shows. createList hands this same list object to RecentListAdapter, and
	 * deleteItem replaces the reference with the adapter's getAllItems().
	 */
	private List<RecentListItem> mRecentListItems = new ArrayList<RecentListItem>();
	/**
	 * Rows kept back once the visible list holds mNumOfItemsToShow entries; the footer's show-more
	 * button moves them over.
	 */
	private List<RecentListItem> mOlderRecentListItems = new ArrayList<RecentListItem>();
	/**
	 * Index by contribution id over both lists; RecentChangeHandler uses it to find a group chat
	 * row that is already present.
	 */
	private Map<String, RecentListItem> mRecentListItemsMap = new HashMap<String, RecentListItem>();
	/**
	 * Row captured when the context menu opens. onContextItemSelected uses it in place of the menu
	 * target's tag when it is set, and both dialog buttons reset it.
	 */
	private RecentListItem mSelectedItemToDelete = null;
	private RecentListAdapter mListAdapter;
	private EventsLogApi mEventLogApi = null;
	private ChatSessionFragment mChatFragment;
	private ListView mRecentListView = null;
	private String mTitleStatus = null;
	/**
	 * Read once, when the fragment is constructed; addParticipant drops participant strings equal
	 * to it.
	 */
	private String mCountryCode = RcsSettings.getInstance().getCountryCode();
	/**
	 * Column name to index cache, filled from the first cursor seen and reused by every later
	 * query of this instance.
	 */
	private HashMap<String, Integer> mColumnIndexes = null;
	private View mFooterView = null;
	/**
	 * Current cap on visible rows: 25 after createList, then 50, 75 and so on as the footer button
	 * is pressed.
	 */
	private int mNumOfItemsToShow = ITEMS_TO_ADD_AT_A_TIME;
	private Button mShowMoreButton = null;
	private MessageDatabaseObserver mMessageDatabaseObserver = null;
	private RecentChangeHandler mRecentChangeHandler = null;
	private AsyncTaskExecutor mTaskExecutor = null;
	private ContactListListener mContactListListener = new ContactListListener();
	private ContactListObserver mContactListObserver = null;
	/**
	 * True from the end of createView until destroyView. Change requests that arrive while it is
	 * false only set mUpdateList.
	 */
	private boolean mIsActivated = false;
	/**
	 * Records a reload that could not run at once. createView, onResume and onPostExecute replay
	 * it as a RECENT_LIST_CHANGE message.
	 */
	private boolean mUpdateList = false;
	private SearchView mSearchView = null;
	private String mSearchText = null;
	private Filter.FilterListener mSearchFilterListener = null;
	private View mView = null;
	private boolean mDualPane = false;
	private boolean mSearchModeExternallyOpened = false;
	private CapabilityApi mCapabilityApi;
	/**
	 * Position of the checked row in dual-pane mode, or -1 for none; saved under CURRENT_POSITION.
	 */
	private int mCurCheckPosition = -1;
	protected Context mContext = null;
	private ContactChangeHandler mHandler = null;
	/**
	 * Chat intent held back until the first load finishes, then applied by
	 * setSelectedItemFromIntentIfNeeded.
	 */
	private Intent mNewIntent = null;
	private static final String CURRENT_POSITION = "currentPosition";
	
	/**
	 * dual_pane is read before createView because createView and createList branch on mDualPane
	 * for the panel, the avatars and the click handling.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.recent_list_view, container, false);
		mDualPane = mView.getResources().getBoolean(R.bool.dual_pane);
		createView();
		return mView;
	}

	/**
	 * destroyView runs first. The CapabilityApi that onActivityCreated connects is released here,
	 * so a recreated view connects a new instance.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		destroyView();
		mCapabilityApi.removeApiEventListener(mCapabilityApiListener);
		mCapabilityApi.disconnectApi();
		mView = null;
	}

	/**
	 * Turns contact status callbacks into list reloads, but only for RCS contacts, and defers them
	 * while the list is inactive, loading or capability polling is running.
	 */
	private class ContactListListener implements ContactStatusObserver {

		/**
		 * A field initialiser, so the Handler binds to the looper of the thread that constructs
		 * the fragment. Message code 6 carries the contact under "contact".
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				ContactItem contact;
				switch (msg.what) {
				case 6:
					contact = msg.getData()
							.getParcelable("contact");
					if (contact != null && contact.isRcsContact()) {
						// The same gate as messageDatabaseChanged: reload now only when active and
						// idle, and otherwise defer through mUpdateList.
						if (mIsActivated && mTaskExecutor != null
								&& mTaskExecutor.isFinished()) {
							// Skipping a second RECENT_LIST_CHANGE while one is queued makes a
							// burst of contact updates cost a single reload.
							if (!mRecentChangeHandler
									.hasMessages(RECENT_LIST_CHANGE))
								mRecentChangeHandler
										.sendEmptyMessage(RECENT_LIST_CHANGE);
						} else {
							mUpdateList = true;
						}
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		};

		/**
		 * The callback may come off the UI thread, so the Message is built inside runOnUiThread.
		 * Null and non-RCS items are ignored, and a busy or inactive list, or ongoing options
		 * polling, only sets mUpdateList.
		 */
		public void contactUpdated(final int position, final ContactItem item) {
			if (item != null && item.isRcsContact()) {
				if (mIsActivated && mTaskExecutor != null
						&& mTaskExecutor.isFinished() && !isOptionsPollingOngoing()) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						public void run() {
							Message msg = mHandler.obtainMessage();
							Bundle data = new Bundle();
							data.putParcelable("contact", item);
							data.putInt("position",
									position);
							msg.setData(data);
							msg.what = 6;
							mHandler.sendMessage(msg);
						}
					});
				} else {
					mUpdateList = true;
				}
			}
		}

		/**
		 * Whole-list contact refreshes are not acted on; only contactUpdated triggers reloads.
		 */
		public void contactListUpdated(ArrayList<ContactItem> contactList,
				boolean isInitialFetch) {

		}
	}

	/**
	 * mContext is later cast both to Activity and to ISiltaActivityIf, so the host activity must
	 * implement that interface.
	 */
	@Override
	public void onAttach(Activity activity) {
		Log.d(DTAG, "onAttach");
		super.onAttach(activity);
		mContext = activity;
	}

	/**
	 * Registers with the host's observers, connects the capability API and, in dual pane, decides
	 * which chat the side pane opens first.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mContactListObserver = ((ISiltaActivityIf) mContext)
				.getContactServiceObserver();

		mMessageDatabaseObserver = ((ISiltaActivityIf) mContext)
				.getMessageDatabaseObserver();

		// Each registration is undone in onDestroy, not onDestroyView, matching the retained
		// instance's lifetime.
		if (mMessageDatabaseObserver != null) {
			mMessageDatabaseObserver.registerObserver(this);
		}

		if (mContactListObserver != null) {
			mContactListObserver.registerContactStatusObserver(mContactListListener);
		}
		
		connectCapabilityApi();

		mTitleStatus = ((ISiltaActivityIf) mContext).getTitleStatusText();
		setStatusTitleText(mTitleStatus);

		// In dual pane the list uses single choice so the row of the open chat stays checked.
		if (mDualPane) {
			if (savedInstanceState != null) {
				mCurCheckPosition = savedInstanceState.getInt(CURRENT_POSITION);
			}
			mRecentListView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
      Intent intent = ((ISiltaActivityIf) mContext).getIntent();
      if (intent != null
					&& intent.getBooleanExtra("openChatFragment",
							false)) {
				// The flag is cleared on the activity's intent so a later recreation does not open
				// the same chat again; the intent itself waits in mNewIntent until a load has
				// finished.
				intent.putExtra("openChatFragment", false);
				((ISiltaActivityIf) mContext).setIntent(intent);
				mNewIntent = intent;
			} else {
				// With no pending intent the saved position is restored; showChatSessionItem with
				// -1 opens the empty chat view.
				if (mCurCheckPosition != -1) {
					mRecentListView.setSelection(mCurCheckPosition);
				}
				showChatSessionItem(mCurCheckPosition, null);
			}
		}

		// Any failure reading the sync state is treated as no sync running, which hides the
		// refresh bar.
		try {
			if (RcsSettings.getInstance().isMessageStoreFullSyncOngoing()) {
				setRefreshMessagesStatusBarVisibility(true);
			} else {
				setRefreshMessagesStatusBarVisibility(false);
			}
		} catch (Exception e) {
			setRefreshMessagesStatusBarVisibility(false);
		}
	}

	/**
	 * setRetainInstance keeps the item lists, the handlers and the task queue across configuration
	 * changes, so only the view is rebuilt.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(DTAG, "onCreate");
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
		setHasOptionsMenu(true);
		// Both handlers hold the fragment through a WeakReference and exist before any view, so
		// updateMenu and the status bar updates can post at any time after this.
		mHandler = new ContactChangeHandler(this);
		mRecentChangeHandler = new RecentChangeHandler(this);
		mTaskExecutor = new AsyncTaskExecutor();
	}

	/**
	 * Only the dual-pane selection is saved; the list contents survive through the retained
	 * instance.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt(CURRENT_POSITION, mCurCheckPosition);
		super.onSaveInstanceState(outState);
	}

	/**
	 * In dual pane, re-opens the chat for the restored position, or the empty chat view when it is
	 * -1.
	 */
	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
		if (mDualPane) {
			if (savedInstanceState != null) {
				mCurCheckPosition = savedInstanceState.getInt(CURRENT_POSITION);
			}
			showChatSessionItem(mCurCheckPosition, null);
		}
	}

	/**
	 * The events log API is created per view and used by the load task and by deletion. createList
	 * may start the initial load, and a deferred reload is replayed before the fragment is marked
	 * active.
	 */
	private void createView() {
		mEventLogApi = new EventsLogApi(mContext.getApplicationContext());
		createList();

		// A reload deferred while no view existed is queued now, unless one is already waiting.
		if (mUpdateList && mRecentChangeHandler != null
				&& !mRecentChangeHandler.hasMessages(RECENT_LIST_CHANGE)) {
			mRecentChangeHandler.sendEmptyMessage(RECENT_LIST_CHANGE);
		}

		if (mDualPane) {
			mView.findViewById(R.id.bottomActionMenuButtonPanel)
					.setVisibility(View.VISIBLE);
		}

		// Shows the empty-list text whenever a search filter leaves zero rows.
		mSearchFilterListener = new Filter.FilterListener() {
			@Override
			public void onFilterComplete(int count) {
				if (count == 0) {
					showEmptyListText();
				} else {
					hideEmptyListText();
				}
			}
		};

		// Set last, so callbacks that arrive during setup still defer through mUpdateList.
		mIsActivated = true;
	}

	private void destroyView() {
		mIsActivated = false;

		// Pending reloads and streamed items are dropped with the view, and a reload is recorded in
		// mUpdateList so the next view replays it. The running task is
		// cancelled only after the chat pane is handled below.
		if (mRecentChangeHandler.hasMessages(RECENT_LIST_CHANGE)
				|| mRecentChangeHandler.hasMessages(RECENT_LIST_UPDATE)
				|| !mTaskExecutor.isFinished()) {
			mUpdateList = true;
		}
		mRecentChangeHandler.removeMessages(RECENT_LIST_CHANGE);
		mRecentChangeHandler.removeMessages(RECENT_LIST_UPDATE);

		// The ListView is nulled so createList rebuilds the footer and listeners for the next
		// view.
		if (mRecentListView != null) {
			unregisterForContextMenu(mRecentListView);
			mRecentListView = null;
		}

		// Only a chat fragment created by this list is removed: showChatSessionItem passes 2 as
		// "view" to ChatSessionFragment.newInstance, and that value is what is checked here.
		if (mDualPane) {
			try {
				ChatSessionFragment currentFragment = (ChatSessionFragment) getSherlockActivity()
						.getSupportFragmentManager().findFragmentById(
								R.id.chat_fragment);
				boolean fragmentAddedInThisView = false;
				// A finishing activity or a detached chat fragment skips the removal; any
				// exception is swallowed and mChatFragment is still cleared in finally.
				if (mContext != null && !((Activity) mContext).isFinishing()
						&& currentFragment != null && currentFragment.isAdded()) {
					Bundle args = currentFragment.getArguments();
					if (args != null) {
						if (2 == args
								.getInt("view")) {
							fragmentAddedInThisView = true;
						} else {
							fragmentAddedInThisView = false;
						}
					}
				}
				if (fragmentAddedInThisView) {
					FragmentTransaction ft = getSherlockActivity()
							.getSupportFragmentManager().beginTransaction();
					ft.remove(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					getSherlockActivity().getSupportFragmentManager()
							.executePendingTransactions();
				}
			} catch (Exception e) {

			} finally {
				mChatFragment = null;
			}
		}

		// Running tasks are only asked to cancel; they leave the queue themselves through
		// onCancelled or the cancel branch of doInBackground.
		mTaskExecutor.cancelAll();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onPause() {
		Log.d(DTAG, "onPause");
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onResume() {
		Log.d(DTAG, "onResume");
		super.onResume();
		// A search left open with text is restored, iconified unless it was opened externally.
		if (mSearchText != null && mSearchText.length() > 0) {
			mSearchView.setIconified(mSearchModeExternallyOpened);
			mSearchView.setVisibility(View.VISIBLE);
		}

		// Replays a deferred reload. The flag is then cleared even when a RECENT_LIST_CHANGE is
		// already queued, since that queued message performs the reload.
		if (mUpdateList && mRecentChangeHandler != null
				&& !mRecentChangeHandler.hasMessages(RECENT_LIST_CHANGE)) {
			mRecentChangeHandler.sendEmptyMessage(RECENT_LIST_CHANGE);
		}

		mUpdateList = false;

		// The title lookup depends on the host activity, so failures are ignored and the old title
		// stays.
		try {
			mTitleStatus = ((ISiltaActivityIf) mContext).getTitleStatusText();
			setStatusTitleText(mTitleStatus);
		} catch (Exception e3) {

		}

		try {
			if (RcsSettings.getInstance().isMessageStoreFullSyncOngoing()) {
				setRefreshMessagesStatusBarVisibility(true);
			} else {
				setRefreshMessagesStatusBarVisibility(false);
			}
		} catch (Exception e2) {
			setRefreshMessagesStatusBarVisibility(false);
		}

	}

	/**
	 * Pairs with the registrations in onActivityCreated; pending tasks are cancelled so none keeps
	 * updating a destroyed fragment.
	 */
	@Override
	public void onDestroy() {
		Log.d(DTAG, "onDestroy");
		super.onDestroy();
		mTaskExecutor.cancelAll();

		if (mMessageDatabaseObserver != null) {
			mMessageDatabaseObserver.unregisterObserver(this);
		}

		if (mContactListObserver != null) {
			mContactListObserver.unregisterContactStatusObserver(mContactListListener);
		}
	}

	public boolean isSearchModeExternallyOpened() {
		return mSearchModeExternallyOpened;
	}

	public void toggleSearchViewVisibility() {
		makeSearchViewVisible(!isSearchModeExternallyOpened());
	}

	/**
	 * Closing search clears the adapter's edit count and empties the filter, which makes
	 * updateList and the streaming handler apply the page limit again. The options menu is
	 * refreshed even when the state did not change.
	 */
	public void makeSearchViewVisible(boolean makeVisible) {
		if (mSearchModeExternallyOpened != makeVisible) {
			mSearchModeExternallyOpened = makeVisible;
			if (makeVisible == false) {
				if (mListAdapter != null) {
					mListAdapter.setTextEditCount(0);
					mListAdapter.getFilter().filter("");
				}
				mSearchText = null;
			}
		}
		updateMenu();
	}

	/**
	 * The refresh entry is dropped when the message store is not supported, because onRefreshList
	 * syncs through it.
	 */
	public List<String> getItemsForBottomActionMenuDropdown() {
		List<String> items = new ArrayList<String>(Arrays.asList(getResources().getStringArray(
				R.array.recents_fragment_tablet_menu)));
		int index = items.indexOf(getString(R.string.label_refresh));
		if (index >= 0 && !RcsSettings.getInstance().isMessageStoreSupported()) {
			items.remove(index);
		}

		return items;
	}

	/**
	 * Serialises list loads: the head of the queue is the task that runs, at most one more waits
	 * behind it, and isFinished reports an empty queue. Every task must call remove when it ends,
	 * or the queue stalls.
	 */
	private class AsyncTaskExecutor {

		/**
		 * Caps the queue at the running task plus one successor; add ignores any further request
		 * while two are queued.
		 */
		private static final int MAX_TASKS_IN_QUEUE = 2;

		private Queue<QueueItem> mTasks = new LinkedList<QueueItem>();

		private class QueueItem {

			private GetRecentActivityTask mTask = null;

			private boolean mIsBatchTask = false;;

			QueueItem(GetRecentActivityTask task, boolean isBatchTask) {
				mTask = task;
				mIsBatchTask = isBatchTask;
			}

			/**
			 * From Honeycomb on, plain execute uses a serial executor shared by all AsyncTasks, so
			 * the thread pool is chosen to keep this load from waiting behind them.
			 */
			@SuppressLint({ "InlinedApi", "NewApi" })
			public void execute() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
							mIsBatchTask);
				} else {
					mTask.execute(mIsBatchTask);
				}
			}

			public GetRecentActivityTask task() {
				return mTask;
			}
		}

		/**
		 * True only when the queue is empty, including the case where a cancelled task has not
		 * removed itself yet.
		 */
		public synchronized boolean isFinished() {
			boolean finished = mTasks.size() == 0 ? true : false;
			Log.d(DTAG, "AsyncTaskExecutor:isFinished: " + finished);
			return finished;
		}

		/**
		 * Example: with an empty queue, adding T1 makes it the pending head, so it starts. Adding
		 * T2 while T1 runs queues T2 and cancels T1, and T2 starts when T1 calls remove.
		 */
		public synchronized void add(GetRecentActivityTask task,
				boolean isBatchTask) {

			if (MAX_TASKS_IN_QUEUE > mTasks.size()) {
				mTasks.add(new QueueItem(task, isBatchTask));

				// If the first in queue is running, cancel. Else proceed to
				// next
				QueueItem item = mTasks.peek();
				// cancel(false) lets doInBackground stop at its next isCancelled check rather than
				// interrupting the thread.
				if (item.task().getStatus().equals(AsyncTask.Status.RUNNING)) {
					item.task().cancel(false);
				} else if (item.task().getStatus()
						.equals(AsyncTask.Status.FINISHED)) {
					// A finished head that never removed itself is dropped here so the new task
					// can start.
					mTasks.remove(item);
					proceedToNextTask();
				} else {
					proceedToNextTask();
				}
			}
		}

		/**
		 * A cancelled task may call this twice, from doInBackground and from onCancelled; the
		 * second call finds nothing, and proceedToNextTask only starts a pending head.
		 */
		public synchronized void remove(GetRecentActivityTask task) {

			QueueItem itemToRemove = null;
			for (QueueItem item : mTasks) {
				if (item.task().equals(task)) {
					itemToRemove = item;
					break;
				}
			}

			if (itemToRemove != null) {
				mTasks.remove(itemToRemove);
			}
			proceedToNextTask();
		}

		/**
		 * Matches by the task's toString id, the same id stamped on each streamed message. Once
		 * the task has left the queue this returns false.
		 */
		public synchronized boolean isCancelled(String taskId) {

			boolean isCancelled = false;

			for (QueueItem item : mTasks) {
				if (!isCancelled && item.task().isCancelled()
						&& item.task().toString().equals(taskId)) {
					isCancelled = true;
				}
			}

			return isCancelled;
		}

		/**
		 * Running tasks get cancel(false); among the others, one entry is taken off the queue.
		 */
		public synchronized void cancelAll() {

			QueueItem itemToRemove = null;
			for (QueueItem item : mTasks) {
				if (item.task().getStatus().equals(AsyncTask.Status.RUNNING)) {
					item.task().cancel(false);
				} else {
					itemToRemove = item;
				}
			}

			if (itemToRemove != null) {
				mTasks.remove(itemToRemove);
			}
		}

		/**
		 * Only a PENDING head is started; a RUNNING or FINISHED head blocks the queue until it is
		 * removed.
		 */
		private synchronized void proceedToNextTask() {
			QueueItem item = mTasks.peek();
			if (item != null) {
				if (item.task().getStatus().equals(AsyncTask.Status.PENDING)) {
					item.execute();
				}
			}
		}
	}

	/**
	 * Wires the list widget once per view, resets the page limit and starts a streaming load when
	 * no rows are held yet.
	 */
	private void createList() {
		Log.d(DTAG, "createList");
		// mRecentListView is null after destroyView, so a recreated view gets a fresh footer and
		// context-menu registration.
		if (mRecentListView == null) {
			mRecentListView = (ListView) mView
					.findViewById(R.id.recentslistView);
			registerForContextMenu(mRecentListView);
			mFooterView = LayoutInflater.from(mContext).inflate(
					R.layout.recent_list_footer, null);
			mShowMoreButton = (Button) mFooterView
					.findViewById(R.id.showMoreButton);
			mShowMoreButton.setOnClickListener(new View.OnClickListener() {

				// Moves up to 25 older rows to the visible list. Example: with 60 rows split
				// 25/35, the first click gives 50/10 and the second gives 60/0 and hides the
				// footer.
				public void onClick(View v) {
					int numOfAddedItems = 0;
					for (Iterator<RecentListItem> it = mOlderRecentListItems
							.iterator(); it.hasNext()
							&& numOfAddedItems < ITEMS_TO_ADD_AT_A_TIME; numOfAddedItems++) {

						final RecentListItem item = it.next();
						mRecentListItems.add(item);
					}

					// The moved rows are taken off the front in a separate loop, because changing
					// the list during the for-each iteration would invalidate its iterator.
					for (int i = 0; i < numOfAddedItems; i++) {
						mOlderRecentListItems.remove(0);
					}

					if (numOfAddedItems != 0) {
						mNumOfItemsToShow += ITEMS_TO_ADD_AT_A_TIME;
						mListAdapter.notifyDataSetChanged();
					}
					if (mOlderRecentListItems.size() == 0) {
						mFooterView.setVisibility(View.GONE);
					}
				}
			});
			mRecentListView.addFooterView(mFooterView);
		}

		// A retained instance keeps its rows, so the footer is shown again only if older rows were
		// held back. The adapter wraps mRecentListItems directly.
		mNumOfItemsToShow = ITEMS_TO_ADD_AT_A_TIME;

		// Footer only when retained older items exist
		mFooterView.setVisibility(mOlderRecentListItems.isEmpty() ? View.GONE : View.VISIBLE);

		// Create the adapter
		mListAdapter = new RecentListAdapter(mContext,
				R.layout.recent_list_item, mRecentListItems, mDualPane);

		// Set the adapter
		mRecentListView.setAdapter(mListAdapter);

		// Avatars always show in single pane; in dual pane only if the right-hand pane width
		// leaves enough room.
		int width = mView.getResources().getDisplayMetrics().widthPixels;
		if (mDualPane) {
			width = Utils.getRightDualLayoutPaneWidth(mContext);
		}
		mListAdapter.setShowAvatars((!mDualPane)
				|| (Utils.isEnoughSpaceForAvatars(width, mContext)));
		mRecentListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		// In dual pane a click opens the chat in the side pane; otherwise a chat activity is
		// started with the same extras createChatIntent builds.
		mRecentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				// The footer row's position equals the item count, so this bound makes footer
				// clicks do nothing.
				if (mRecentListItems != null
						&& mRecentListItems.size() > position) {
					RecentListItem item = mListAdapter.getItem(position);
					if (item != null) {
						Utils.sendEventToTracker(getActivity(),
								Utils.EVENT_GATEGORY_OPEN_CHAT,
								"RecentListFragment");
						String number = item.getPhoneNumber();
						if (mDualPane) {
							showChatSessionItem(position, null);
						} else {
							Intent intent = new Intent();
							// A null participant list marks a one-to-one row.
							if (item.getPartipants() == null) { // One-to-one
								intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
								intent.putExtra("contact", number);
								ContactItem contact = ChatUtils
										.getContactItem(number);

								// A number with no address-book entry gets a minimal ContactItem:
								// one primary mobile number plus the row's alias.
								if (contact == null) {
									// Not a contact in the address book
									contact = new ContactItem();
									ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
									ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
									contactNumber.setPhoneNumber(number);
									contactNumber.setPrimaryStatus(true);
									contactNumber
											.setPhoneNumberType(getString(R.string.phoneTypeMobile));
									contactNumbers.add(contactNumber);
									contact.setPhoneNumList(contactNumbers);
									contact.setAlias(item.getAlias());
								}
								contact.setRcsContactStatus(true);
								intent.putExtra("contactItem",
										contact);
								intent.putExtra("isOriginator", true);
							} else { // Group chat
								intent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT);
								intent.putParcelableArrayListExtra(
										"participants", ChatUtils
												.createContactItemList(
														item.getPartipants(),
														mContext.getApplicationContext()));
								intent.putExtra("isGroupChat", true);
								if (item.getSubject() != null) {
									intent.putExtra("subject",
											item.getSubject());
								}
							}
							intent.putExtra("sessionId",
									item.getSessionId());
							intent.putExtra("contributionId",
									item.getContributionId());
							intent.putExtra("chatOpenVkb",
									false);
							// CLEAR_TOP with SINGLE_TOP reuses an existing chat activity on top of
							// the stack instead of stacking a new one.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
									| Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
							// No row stays checked once the chat is opened in its own activity.
							if (position == mRecentListView
									.getCheckedItemPosition()) {
								mRecentListView.setItemChecked(position, false);
							}
						}
					}
				}
			}
		});

		// Only an empty list triggers the first load, which streams items one at a time. A
		// retained instance that already holds rows skips it.
		if (mRecentListItems.size() == 0) {
			mTaskExecutor.add(getAsyncTask(), false);
		}
	}

	/**
	 * The row view's tag is cast to RecentListItem and kept for the delete dialog; a single Delete
	 * entry is offered.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		RecentListItem item = (RecentListItem) info.targetView.getTag();

		if (item != null) {
			mSelectedItemToDelete = item;
		}

		menu.add(0, CONTEXT_MENU_ITEM_DELETE_RECENT_ITEM, 0, getResources()
				.getString(R.string.label_delete));

	}

	/**
	 * Deletion needs a confirmation dialog. If the chat shown in the side pane is the deleted row,
	 * it is closed first.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean handled = false;

		switch (item.getItemId()) {

		case CONTEXT_MENU_ITEM_DELETE_RECENT_ITEM: {

			RecentListItem temp = (RecentListItem) info.targetView.getTag();

			// The row captured in onCreateContextMenu takes precedence over the tag read from the
			// menu info.
			if (mSelectedItemToDelete != null) {
				temp = mSelectedItemToDelete;
			}

			final RecentListItem recentListItem = temp;

			new AlertDialog.Builder(mContext)
					.setTitle(
							getActivity().getResources().getString(
									R.string.delete_conversation_dlg_title))
					.setMessage(
							getActivity().getResources().getString(
									R.string.delete_conversation_dlg_content))
					.setCancelable(false)
					.setPositiveButton(
							getActivity().getResources().getString(
									R.string.label_ok),
							new DialogInterface.OnClickListener() {
								// The index is found before deleteItem changes the list; it is
								// compared with mCurCheckPosition to decide whether to close the
								// side pane.
								public void onClick(DialogInterface dialog,
										int which) {
									// Close chat if it is open.
									int position = mRecentListItems
											.indexOf(recentListItem);
									if (mDualPane && mCurCheckPosition == position) {
										removeCurrentChatFragment();
									}
									deleteItem(recentListItem);
									mSelectedItemToDelete = null;
								}
							})
					.setNegativeButton(getResources().getString(R.string.label_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									mSelectedItemToDelete = null;
								}
							}).show();
			handled = true;
		}
			break;
		default:
			mSelectedItemToDelete = null;
		}
		return handled;
	}

	/**
	 * Clears notifications and drafts, removes the stored history and drops the row from the
	 * lists. For the row that follows in the list, its header is recomputed.
	 */
	private void deleteItem(final RecentListItem itemToDelete) {
		Log.d(DTAG, "deleteItem, SESSION: " + itemToDelete.getSessionId());
		Log.d(DTAG,
				"deleteItem, CONTRIBUTION_ID: " + itemToDelete.getContributionId());
		Log.d(DTAG,
				"deleteItem, IS_GROUP_CHAT_ITEM: "
						+ itemToDelete.isGroupChatItem());
		/*
		 * Remove notifications possibly associated with the chat
		 */
		if (itemToDelete.isGroupChatItem()) {
			// Group chats are addressed by session id for notifications and by contribution id for
			// drafts and history.
			GenericChatSessionHandler.cancelGroupChatNotificationForSession(
					itemToDelete.getSessionId(), mContext);
			NotificationService
					.removeGroupChatDraftMessage(itemToDelete.getContributionId());
			if (RcsSettings.getInstance().isMessageStoreSupported()) {
				RichMessaging rmApi = RichMessaging.getInstance();
				// Rows get sync status 3, the value getMessagingCursor excludes, so they leave the
				// list at once while the message store delete runs on its own thread.
				rmApi.setMessagesSyncStatusByContributionId(
						itemToDelete.getContributionId(),
						3);
				final String contribution = itemToDelete.getContributionId();
				Thread t = new Thread() {

					@Override
					public void run() {
						try {

							MessageStoreSync storeSync = MessageStoreSync
									.getInstance();
							storeSync.deleteMessage(contribution, null, true);

						} catch (Exception e) {
						}
					}
				};
				t.start();
			} else {
				// Without message store support, the group history is cleared through the events
				// log API.
				mEventLogApi.clearGroupChatHistory(itemToDelete
						.getContributionId());
			}
		} else {
			GenericChatSessionHandler.cancelNotificationForContact(
					itemToDelete.getPhoneNumber(), mContext);
			// One-to-one history is cleared only after its media files are found, which happens
			// asynchronously in RecentsQueryHandler.
			deleteChatAssociatedResources(itemToDelete.getPhoneNumber());
		}

		// The index is taken before removal; after removal the same index points at the row that
		// followed.
		int position = mRecentListItems.indexOf(itemToDelete);
		mRecentListItems.remove(itemToDelete);
		mRecentListItemsMap.remove(itemToDelete.getContributionId());
		mRecentListItems = mListAdapter.getAllItems();

		/*
		 * If the item to delete is the first (excluding headers) of a group
		 * having the same header (Today, 7 days or other), a new first item must
		 * be created if exists. Set new header for that item.
		 */
		String headerOfDeletedItem = itemToDelete.getHeader();
		// Example: deleting the first row under the Today header, index 0, makes the new row 0
		// take the header of its own time slot, such as the seven-day label for a three-day-old
		// message.
		if (position >= 0 && position < mRecentListItems.size()
				&& headerOfDeletedItem != null) {

			RecentListItem itemToUpdate = mRecentListItems.get(position);
			String timeSlot = getTimeSlot(itemToUpdate.getTimeStamp());
			itemToUpdate.setHeader(timeSlot);
		}

		mListAdapter.notifyDataSetChanged();
		determineEmptyListTextVisibility();
	}

	/**
	 * Queries every stored row for the number in international form, oldest first, so their files
	 * can be deleted before the history is cleared.
	 */
	void deleteChatAssociatedResources(String contact) {
		Log.d(DTAG, "deleteChatAssociatedResources: "+contact);
		RecentsQueryHandler temp = new RecentsQueryHandler(mContext.getContentResolver(),
				contact);
		
		// Token 0 matches TOKEN1, the only case onQueryComplete handles.
		temp.startQuery(0, null, RichMessagingData.CONTENT_URI, null,
				"contact=? ", new String[] {
						String.valueOf(PhoneUtils.formatNumberToInternational(contact)) },
				"_date ASC");
	}

	/**
	 * Runs the contact's history query off the UI thread and, when it completes, deletes the files
	 * the rows point to, then clears the history.
	 */
	private class RecentsQueryHandler extends AsyncQueryHandler {
		private static final int TOKEN1 = 0;
		private static final int TOKEN2 = 1;
		
		private String mContact;

		public RecentsQueryHandler(ContentResolver cr, String contact) {
			super(cr);
			mContact = contact;
		}

		@Override
		protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
			switch (token) {
			case TOKEN1:
				if (cursor != null) {
					Log.d(DTAG, "onQueryComplete");
					// For each row, the thumbnail and compressed image files are deleted if they
					// exist; the _data file is deleted only for voice messages.
					for (int i = 0; i < cursor.getCount(); i++) {
						cursor.moveToPosition(i);
						String thumbnailFile = cursor
								.getString(cursor
										.getColumnIndex("thumbnail"));
						Log.d(DTAG, "onQueryComplete, thumbnail: " + thumbnailFile);
						if (thumbnailFile != null) {
							File file = new File(thumbnailFile);
							if (file.exists()) {
								Log.d(DTAG, "onQueryComplete, delete thumbnailFile: ");
								file.delete();
							}
						}

						String scaledFileName = cursor
								.getString(cursor
										.getColumnIndex("compressed_image"));
						Log.d(DTAG, "onQueryComplete, scaledFileName: " + scaledFileName);
						if (scaledFileName != null) {
							File scaledFile = new File(scaledFileName);
							if (scaledFile.exists()) {
								Log.d(DTAG, "onQueryComplete, delete scaledFile: ");
								scaledFile.delete();
							}
						}

						String mimeType = cursor
								.getString(cursor
										.getColumnIndex("mime_type"));
						if (Utils.isVoiceMessage(mimeType)) {
							String voiceMessageFileName = cursor
									.getString(cursor
											.getColumnIndex("_data"));
							if (voiceMessageFileName != null) {
								File voiceMessageFile = new File(voiceMessageFileName);
								if (voiceMessageFile.exists()) {
									voiceMessageFile.delete();
								}
							}
						}
					}
					// Drafts and history are cleared only when the cursor is non-null; a null
					// cursor leaves everything in place.
					cursor.close();
					
					NotificationService.removeOneToOneDraftMessage(mContact);
					if ( RcsSettings.getInstance().isMessageStoreSupported() ) {	
						RichMessaging rmApi = RichMessaging.getInstance();
						// Same scheme as group deletion: status 3 hides the rows from the list,
						// and the store delete runs on a background thread with failures ignored.
						rmApi.setMessagesSyncStatusByContact(mContact, 3);
						final String contact = mContact;
						Thread t = new Thread() {
			            
			            	@Override
							public void run(){
								try {
									
									 MessageStoreSync storeSync = MessageStoreSync.getInstance();
									 storeSync.deleteMessage(contact, null, false);
									
								}catch(Exception e) {}
							}
						};
						t.start();
					} else {
						mEventLogApi.clearHistoryForContact(mContact);
					}
				}
			}
		}
	}

	private GetRecentActivityTask getAsyncTask() {
		return new GetRecentActivityTask();
	}

	/**
	 * Loads conversation rows from the provider. In streaming mode each new row is posted to
	 * RecentChangeHandler; in batch mode the rows are collected and handed to updateList in
	 * onPostExecute.
	 */
	private class GetRecentActivityTask extends
			AsyncTask<Boolean, Void, ArrayList<RecentListItem>> {

		/**
		 * The id tags streamed messages so RecentChangeHandler can drop those of a task that has
		 * been cancelled.
		 */
		private final String mTaskId = this.toString();
		private Boolean mIsBatchUpdate = false;
		private boolean mFailedToUpdate = false;
		/**
		 * Each time-slot header goes only to the first new row in that slot; because rows arrive
		 * newest first, that is the newest row of the slot.
		 */
		private boolean mTodayHeaderConsumed = false;
		private boolean m7DaysHeaderConsumed = false;
		private boolean mOlderHeaderConsumed = false;
		private final String mTodayString = getString(R.string.list_category_today);
		private final String m7DaysString = getString(R.string.list_category_seven_days);
		private final String mOlderString = getString(R.string.list_category_older);

		/**
		 * The cursor is ordered by date only, so one session's messages can come in several
		 * separate runs. The maps merge these runs into a single row per contribution id or per
		 * number.
		 */
		@Override
		protected ArrayList<RecentListItem> doInBackground(Boolean... params) {
			Log.d(DTAG, "GetRecentActivityTask.doInBackground");
			mIsBatchUpdate = params[0];
			Map<String, RecentListItem> groupChatItems = new HashMap<String, RecentListItem>();
			Map<String, RecentListItem> oneToOneChatItems = new HashMap<String, RecentListItem>();
			ArrayList<RecentListItem> batchItems = new ArrayList<RecentListItem>();

			// A null cursor, including the no-account case, marks the task as failed, so a batch
			// run leaves the current list untouched.
			Cursor msgCursor = getMessagingCursor();
			if (msgCursor == null) {
				// Query returned null
				mFailedToUpdate = true;
			} else {
				try {
					while (!isCancelled() && !msgCursor.isAfterLast()) {

						// Get all messages of next session
						List<RecentMessage> messagesOfSession = getMessagesOfNextSession(msgCursor);

						// Get most recent message represented in the list
						RecentMessage mostRecentMessage = getMostRecentMessage(messagesOfSession);

						// Sessions with no displayable message produce no row and use no header.
						if (mostRecentMessage != null) {
							String timeSlot = getTimeSlot(mostRecentMessage.mTime);

							RecentListItem itemToUpdate = null;
							if (mostRecentMessage.isGroupChatMessage()) {
								itemToUpdate = groupChatItems
										.get(mostRecentMessage.mContributionId);
							} else {
								itemToUpdate = oneToOneChatItems
										.get(mostRecentMessage.mNumber);
							}

							// A session that only repeats an existing row never takes a header.
							if (itemToUpdate == null) {
								if (timeSlot.equals(mTodayString) && !mTodayHeaderConsumed) {
									mTodayHeaderConsumed = true;
								} else if (timeSlot.equals(m7DaysString) && !m7DaysHeaderConsumed) {
									m7DaysHeaderConsumed = true;
								} else if (timeSlot.equals(mOlderString) && !mOlderHeaderConsumed) {
									mOlderHeaderConsumed = true;
								} else {
									// Most recent message in time slot
									// exists
									timeSlot = null;
								}
							}

							// Create(group chat) or update(group chat) list
							// item. If no item to update create one-to-one
							// list item
							RecentListItem item = null;
							// Repeated group sessions refresh the unread count and subject of the
							// existing row; in streaming mode that row is posted again so the
							// handler can update its count.
							if (mostRecentMessage.isGroupChatMessage()) {

								List<String> participants = getSessionParticipants(messagesOfSession);

								// Get number of unread messages
								int numOfUnreadMessages = mEventLogApi
										.getNumberOfUnreadChatMessagesForGroupChat(mostRecentMessage.mContributionId);

								// Get subject
								String subject = getGroupChatSubject(messagesOfSession);
								mostRecentMessage.mSubject = subject;

								item = createGroupChatListItem(participants,
										mostRecentMessage, timeSlot,
										numOfUnreadMessages);

								if (itemToUpdate == null) {
									groupChatItems.put(
											mostRecentMessage.mContributionId,
											item);
								} else {
									// In batch mode nothing more is added, because the first item
									// is already in batchItems.
									updateGroupChatListItem(itemToUpdate, item);
									// Don't send update if it's a batch update
									item = mIsBatchUpdate ? null : itemToUpdate;
								}
							} else if (itemToUpdate == null
									&& mostRecentMessage.mNumber != null) {
								// Get number of unread messages
								int numOfUnreadMessages = mEventLogApi
										.getNumberOfUnreadOneToOneChatMessages(mostRecentMessage.mNumber);

								// A number seen before is skipped: its first, newest run has
								// already produced the row.
								item = createOneToOneListItem(mostRecentMessage,
										timeSlot, numOfUnreadMessages);

								oneToOneChatItems.put(mostRecentMessage.mNumber,
										item);

							}

							// Save/notify item
							if (item != null) {
								// Batch rows are collected in cursor order, which is newest first.
								if (mIsBatchUpdate) {
									batchItems.add(item);
								} else {
									sendListUpdateMessage(item, mTaskId);
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					msgCursor.close();
				}

				// A cancelled task discards its results and any of its streamed messages still
				// queued, then leaves the queue so the next task can start.
				if (isCancelled()) {
					Log.d(DTAG, "GetRecentActivityTask.doInBackground - CANCELLED");
					mFailedToUpdate = true;
					batchItems.clear();
					// Remove RECENT_LIST_UPDATE messages in queue
					mRecentChangeHandler.removeMessages(RECENT_LIST_UPDATE);
					mTaskExecutor.remove(this);
				}
			}

			return batchItems;
		}

		/**
		 * Also runs when a cancelled task finishes, in place of onPostExecute; remove may already
		 * have been called from doInBackground.
		 */
		@Override
		protected void onCancelled() {
			Log.d(DTAG, "GetRecentActivityTask.onCancelled");
			mFailedToUpdate = true;
			mTaskExecutor.remove(this);
		}

		/**
		 * Runs only for tasks that were not cancelled. After applying the batch and the pending
		 * intent it leaves the queue and replays any reload deferred while it ran.
		 */
		@Override
		protected void onPostExecute(ArrayList<RecentListItem> batchItems) {
			Log.d(DTAG, "GetRecentActivityTask.onPostExecute");
			// With the fragment detached, the task only leaves the queue so the executor stays
			// usable.
			if (!isAdded()) {
				mTaskExecutor.remove(this);
				return;
			}

			// A failed batch keeps the previous list instead of emptying it.
			if (mIsBatchUpdate && !mFailedToUpdate) {
				updateList(batchItems);
			}

			determineEmptyListTextVisibility();
			setSelectedItemFromIntentIfNeeded();
			mTaskExecutor.remove(this);

			// Run an update requested meanwhile once all tasks are finished
			if (mUpdateList && mRecentChangeHandler != null
					&& mTaskExecutor.isFinished()) {
				mUpdateList = false;
				if (!mRecentChangeHandler.hasMessages(RECENT_LIST_CHANGE)) {
					mRecentChangeHandler.sendEmptyMessage(RECENT_LIST_CHANGE);
				}
			}
		}
	}

	/**
	 * Returns null when no user account is set; otherwise the caller owns the cursor and must
	 * close it.
	 */
	private Cursor getMessagingCursor() {
		Cursor cursor = null;
		if (LauncherUtils.getCurrentUserAccount(mContext.getApplicationContext()) != null) {
			String[] PROJECTION = { 
					"contact", 
					"_data", 
					"_date",
					"type", 
					"chat_session_id",
					"status", 
					"name", 
					"subject",
					"message_id", 
					"chat_id", 
					"imsi",
					"alias", 
					"mime_type", 
					"duration",
					"message_sync_status" };
			/* Filter: no type 2 messages, spam, other accounts' or deleted messages */
			String SELECTION = " NOT (type==2)";
			SELECTION += " AND NOT (is_spam==1)";
			// Rows stamped with another account's imsi are excluded.
			SELECTION += " AND NOT (imsi!='" + LauncherUtils.getCurrentUserAccount(mContext.getApplicationContext()) + "')";
			// Sync status 3 is the value deletion writes, so deleted conversations vanish before
			// the message store catches up.
			SELECTION += " AND NOT (message_sync_status==3)";
			SELECTION += " AND NOT (type== '6' AND mime_type== 'application/rcspushlocation+xml' AND (status==3 OR status==2 OR status==20))";
			/*
			 * Sort order: The first message in the cursor is the latest message
			 * of the chat group having the latest message
			 */
			String SORTORDER = "_date DESC";

			ContentResolver resolver = mContext.getContentResolver();
			cursor = resolver.query(RichMessagingData.CONTENT_URI, PROJECTION, SELECTION,
					null, SORTORDER);
		}
		return cursor;
	}

	/**
	 * Gets the messages of the next session, i.e. all session messages handled
	 * in sequence.
	 * 
	 * @param msgCursor
	 *            Messages cursor, all chat sessions
	 * @return List of the messages of the session
	 */
	private List<RecentMessage> getMessagesOfNextSession(
			final Cursor msgCursor) {

		// Reads rows until the session id changes, then steps back one row so the next call starts
		// there. Example: sessions A, A, B give [A, A], and the next call begins at B.
		List<RecentMessage> messages = new ArrayList<RecentMessage>();
		String sessionId = null;
		while (msgCursor.moveToNext()) {
			RecentMessage message = RecentMessage.build(mContext, msgCursor,
					getColumnIndexes(msgCursor));
			if (message == null) {
				continue;
			}

			// The first usable row fixes the session; rows for which build returns null are
			// skipped.
			if (sessionId == null) {
				sessionId = message.mSessionId;
			}

			if (!sessionId.equals(message.mSessionId)) {
				// First message of the next session
				msgCursor.moveToPrevious();
				break;
			} else {
				messages.add(message);
			}
		}

		return messages;
	}

	/**
	 * Filled once; later calls return the cached map without looking at the cursor, so every query
	 * must use the same projection.
	 */
	private HashMap<String, Integer> getColumnIndexes(Cursor cursor) {

		if (mColumnIndexes == null) {
			mColumnIndexes = new HashMap<String, Integer>();
			mColumnIndexes.put("contact",
					cursor.getColumnIndex("contact"));
			mColumnIndexes.put("_data",
					cursor.getColumnIndex("_data"));
			mColumnIndexes.put("_date",
					cursor.getColumnIndex("_date"));
			mColumnIndexes.put("type",
					cursor.getColumnIndex("type"));
			mColumnIndexes.put("chat_session_id",
					cursor.getColumnIndex("chat_session_id"));
			mColumnIndexes.put("status",
					cursor.getColumnIndex("status"));
			mColumnIndexes.put("name",
					cursor.getColumnIndex("name"));
			mColumnIndexes.put("subject",
					cursor.getColumnIndex("subject"));
			mColumnIndexes.put("message_id",
					cursor.getColumnIndex("message_id"));
			mColumnIndexes.put("chat_id",
					cursor.getColumnIndex("chat_id"));
			mColumnIndexes.put("alias",
					cursor.getColumnIndex("alias"));
			mColumnIndexes.put("mime_type",
					cursor.getColumnIndex("mime_type"));
			mColumnIndexes.put("duration",
					cursor.getColumnIndex("duration"));
		}
		return mColumnIndexes;
	}

	/**
	 * Gets the most recent message to present in the list. A chat session may
	 * have many messages, but only the latest message of a type shown in the
	 * list is presented as the last message of the chat thread.
	 * 
	 * @param messages
	 *            Messages of one session, latest first
	 * @return Null if no message to represent in the list
	 */
	private RecentMessage getMostRecentMessage(List<RecentMessage> messages) {

		// Messages arrive latest first, so the first one with a number and one of the listed types
		// becomes the row's last message; null means the session is not shown.
		RecentMessage mostRecentMessage = null;
		Iterator<RecentMessage> it = messages.iterator();
		while (it.hasNext() && mostRecentMessage == null) {
			RecentMessage candidate = it.next();
			if (candidate.mNumber != null
					&& (candidate.mType == 0
							|| candidate.mType == 1
							|| candidate.mType == 3
							|| candidate.mType == 4
							|| candidate.mType == 6
							|| candidate.mType == 7
							|| candidate.mType == 18
							|| candidate.mType == 19
							|| candidate.mType == 20
							|| candidate.mType == 21
							|| candidate.mType == 16 
							|| candidate.mType == 17)) {
				mostRecentMessage = candidate;
			}
		}
		return mostRecentMessage;
	}

	/**
	 * Example: a message from three days ago is not today but is newer than now minus 604800000 ms
	 * (7 × 24 × 3600 × 1000), so it falls in the seven-day slot; one from eight days ago is older.
	 */
	private String getTimeSlot(long time) {

		final long SEVEN_DAYS_AGO = System.currentTimeMillis() - 604800000L;

		String timeSlot = DateUtils.isToday(time) ? getString(R.string.list_category_today)
				: SEVEN_DAYS_AGO < time ? getString(R.string.list_category_seven_days)
						: getString(R.string.list_category_older);
		return timeSlot;
	}

	/**
	 * Collects the participants of every message in the session, deduplicated by addParticipant.
	 */
	private List<String> getSessionParticipants(
			List<RecentMessage> messages) {
		List<String> participants = new ArrayList<String>();
		for (RecentMessage message : messages) {
			parseAndAddParticipants(message.mNumber, participants);
		}

		return participants;
	}

	/**
	 * Only messages of type 5 with a non-empty subject count, and the first match in newest-first
	 * order is used.
	 */
	private String getGroupChatSubject(List<RecentMessage> messages) {
		// The most recent message of type subject is relevant only
		String subject = null;
		Iterator<RecentMessage> it = messages.iterator();

		while (it.hasNext() && subject == null) {
			RecentMessage message = it.next();
			if (message.mType == 5) {
				if (message.mSubject != null && message.mSubject.length() > 0) {
					subject = message.mSubject;
				}
			}
		}

		return subject;
	}

	/**
	 * Parses and adds newly found participants to the list of participants
	 * 
	 * @param participantsToAdd
	 *            Participant numbers separated by ';'
	 * @param participants
	 *            List the participants are added to
	 */
	private void parseAndAddParticipants(String participantsToAdd,
			List<String> participants) {

		// Example: "a;null;a;;b" gives [a, b]: "null" is skipped here, and the repeat and the
		// empty string are skipped in addParticipant.
		if (participantsToAdd != null) {
			String[] numbers = participantsToAdd.split(";");
			for (int i = 0; i < numbers.length; i++) {

				// Sanity check
				if (numbers[i] != null && !numbers[i].equals("null")) {
					addParticipant(numbers[i], participants);
				}
			}
		}
	}

	private void addParticipant(String participant, List<String> participants) {

		// No null, no duplicates, no bare country code and no empty strings
		if (participant != null && !participants.contains(participant)
				&& !participant.equals(mCountryCode) && !participant.equals("")) {
			participants.add(participant);
		}
	}

	/**
	 * The name comes from the address book contact if present; otherwise from a name lookup of the
	 * number, with the stored alias as well.
	 */
	private RecentListItem createOneToOneListItem(
			RecentMessage message, String timeSlot, int numOfUnreadMessages) {

		// Create recent list item
		RecentListItem item = new RecentListItem();
		ContactItem contact = ChatUtils.getContactItem(message.mNumber);
		if (contact != null) {
			item.setName(ChatUtils.getDisplayForContactItem(contact));
			item.setContactId(contact.getContactId());
			item.setCustomContactPhotoname(contact.getCustomContactPhotoname());
		} else {
			String display = ChatUtils.getContactNameFromNumber(
					message.mNumber, mContext);
			if (display != null) {
				item.setName(display);
			}
			if (message.mAlias != null) {
				item.setAlias(message.mAlias);
			}
		}
		message = addMessageText(message);

		if (timeSlot != null && timeSlot.length() != 0) {
			item.setHeader(timeSlot);
		}

		item.setMessageText(message.mMessage);
		item.setPhoneNumber(message.mNumber);
		item.setTimeStamp(message.mTime);
		item.setNumOfUnreadMessages(numOfUnreadMessages);
		item.setIsGroupChatItem(false);

		return item;
	}

	/**
	 * Participant numbers become display names where possible, falling back to the number, and are
	 * sorted before building the label and name.
	 */
	private RecentListItem createGroupChatListItem(
			List<String> participants, RecentMessage message, 
			String timeSlot, int numOfUnreadMessages) {

		RecentListItem item = new RecentListItem();
		if (participants != null) {

			// A null or empty subject leaves the subject unset and stores the label_group_chat
			// string as an alternative subject.
			if (message.mSubject == null
					|| (message.mSubject != null && message.mSubject
							.equals(""))) {
				item.setAlternativeSubject(getString(R.string.label_group_chat));
			} else {
				item.setSubject(message.mSubject);
			}

			/*
			 * Get display name for number if possible. 
			 */
			List<String> names = new ArrayList<String>();
			for (String number : participants) {
				if (number != null && !number.equals("null")) {
					String displayName = ChatUtils.getContactNameFromNumber(
							number, mContext);
					if (displayName != null) {
						names.add(displayName);
					} else {
						names.add(number);
					}
				}
			}
			// sort
			Collections.sort(names);
			
			item.setNameLabel(getGroupChatNameLabelString(names));
			item.setName(getGroupChatNameString(names));
			// The cast needs getSessionParticipants to have returned an ArrayList, which it does.
			item.setPartipants((ArrayList<String>) participants);
		}

		message = addMessageText(message);
		item.setMessageText(message.mMessage);
		item.setPhoneNumber(message.mNumber);
		
		item.setTimeStamp(message.mTime);
		item.setSessionId(message.mSessionId);
		item.setContributionId(message.mContributionId);
		
		item.setNumOfUnreadMessages(numOfUnreadMessages);
		item.setIsGroupChatItem(true);

		if (timeSlot != null && timeSlot.length() != 0) {
			item.setHeader(timeSlot);
		}

		return item;
	}

	/**
	 * Only the unread count is always refreshed; the subject is taken from the newer item only if
	 * the row has none.
	 */
	private void updateGroupChatListItem(RecentListItem itemToUpdate,
			RecentListItem item) {

		itemToUpdate.setNumOfUnreadMessages(item.getNumOfUnreadMessages());
		// If subject is null or empty, take the subject of the given item
		String currentSubject = itemToUpdate.getSubject();
		if (currentSubject == null
				|| (currentSubject != null && currentSubject.isEmpty())) {
			itemToUpdate.setSubject(item.getSubject());
		}
	}

	/**
	 * Posts one reload when active and idle; otherwise sets mUpdateList, which is replayed when
	 * the view returns or the running task ends.
	 */
	@Override
	public void messageDatabaseChanged() {

		if (mIsActivated && mTaskExecutor != null
				&& mTaskExecutor.isFinished()) {
			if (!mRecentChangeHandler.hasMessages(RECENT_LIST_CHANGE)) {
				mRecentChangeHandler.sendEmptyMessage(RECENT_LIST_CHANGE);
			}
		} else {
			// Mark update as needed
			mUpdateList = true;
		}
	}

	/**
	 * Holds the fragment weakly so posted work cannot keep it alive. updateMenu and the refresh
	 * bar post through this handler; code 6 is handled like ContactListListener's handler.
	 */
	private static class ContactChangeHandler extends Handler {

		private final WeakReference<RecentListFragment> ref;

		public ContactChangeHandler(RecentListFragment ref) {
			this.ref = new WeakReference<RecentListFragment>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			RecentListFragment frag = ref.get();

			if (frag != null) {
				ContactItem contact;
				switch (msg.what) {
				case 6:
					contact = msg.getData()
							.getParcelable("contact");
					if (contact != null && contact.isRcsContact()) {
						if (frag.mIsActivated && frag.mTaskExecutor != null
								&& frag.mTaskExecutor.isFinished()) {
							if (!frag.mRecentChangeHandler
									.hasMessages(RECENT_LIST_CHANGE))
								frag.mRecentChangeHandler
										.sendEmptyMessage(RECENT_LIST_CHANGE);
						} else {
							frag.mUpdateList = true;
						}
					}
					break;
				default:
					super.handleMessage(msg);
					break;
				}
			}
		}
	}

	/**
	 * Applies streamed rows and reload requests on the main looper through a weak reference, so it
	 * stops acting once the fragment is gone. Exceptions are logged and swallowed.
	 */
	private static class RecentChangeHandler extends Handler {

		private final WeakReference<RecentListFragment> ref;

		public RecentChangeHandler(RecentListFragment ref) {
			this.ref = new WeakReference<RecentListFragment>(ref);
		}

		@Override
		public void handleMessage(Message msg) {
			final RecentListFragment frag = ref.get();
			if (frag != null) {
				try {
					switch (msg.what) {
					case RECENT_LIST_UPDATE:
						Log.d(DTAG, "RecentChangeHandler - RECENT_LIST_UPDATE");
						// New item to add/update
						Bundle bundle = msg.getData();
						if (bundle != null) {
							String senderTaskId = bundle.getString("task_id");
							// Messages from a cancelled task that is still queued are ignored.
							if (!frag.mTaskExecutor.isCancelled(senderTaskId)) {

								RecentListItem item = bundle
										.getParcelable("list_item");
								if (item != null) {
									RecentListItem itemToUpdate = frag.mRecentListItemsMap
											.get(item.getContributionId());
									/*
									 * Item already present in the list is
									 * updated by number of unread messages only
									 * in case if it's a group chat item.
									 */
									if (itemToUpdate != null
											&& itemToUpdate.isGroupChatItem()) {
										itemToUpdate
												.setNumOfUnreadMessages(item
														.getNumOfUnreadMessages());
										frag.mListAdapter
												.notifyDataSetChanged();
									} else {
										// While a search has text, every row goes to the visible
										// list so the filter can see all of them. Otherwise, past
										// the page limit, rows go to the older list and the footer
										// appears.
										if (frag.mRecentListItems.size() >= frag.mNumOfItemsToShow
												&& frag.mListAdapter
														.getTextEditCount() <= 0) {
											frag.mOlderRecentListItems
													.add(item);
											frag.mFooterView
													.setVisibility(View.VISIBLE);
										} else {
											frag.mRecentListItems.add(item);
											frag.mListAdapter
													.notifyDataSetChanged();
										}
										frag.mRecentListItemsMap.put(item
												.getContributionId(), item);
									}
									frag.determineEmptyListTextVisibility();
								}
							}
						}
						break;
					// Queued through the executor, which cancels any running load in favour of
					// this batch.
					case RECENT_LIST_CHANGE:
						Log.d(DTAG, "RecentChangeHandler - RECENT_LIST_CHANGE");
						frag.mTaskExecutor.add(frag.getAsyncTask(), true);
						break;
					default:
						super.handleMessage(msg);
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: four sorted names give the first name plus 3 others; no names gives the plural
	 * title with 0.
	 */
	private String getGroupChatNameLabelString(List<String> participants) {
		/**
		 * Group chat label: 
		 * - no participants known: "Group chat x participants" 
		 * - 1 participant: "<participant>" 
		 * - 2 participants: "<participant1>, <participant2>" 
		 * - more participants: "<participant> n others"
		 */
		String ret = "";
		if (participants.size() < 1) {
			ret = getResources().getString(R.string.group_chat_title_plural, participants.size());
		} else if (participants.size() == 1) {
			ret = participants.get(0);
		} else if (participants.size() == 2) {
			ret = getResources().getString(
					R.string.label_group_chat_with_2_people,
					participants.get(0), participants.get(1));
		} else {
			ret = getResources().getString(
					R.string.group_chat_title_one_name_and_n_others,
					participants.get(0), participants.size() - 1);
		}
		return ret;
	}
	
	private String getGroupChatNameString(List<String> participants) {
		String ret = "";
		for (int i = 0; i < participants.size(); i++) {
			ret += ", " + participants.get(i);
		}
		return ret;
	}

	/**
	 * Rewrites mMessage into the preview line. Types 1, 4, 7 and 19 use the label_me string as
	 * sender, types 17 and 21 get outgoing call text, and types 16 and 20 get incoming call text;
	 * other types name the sender.
	 */
	private RecentMessage addMessageText(RecentMessage message) {

		if (message.mType == 1
				|| message.mType == 4
				|| message.mType == 7
				|| message.mType == 19) {

			if ( message.isGeolocPushMessage() ) {
				message.mMessage = mContext.getApplicationContext().getResources().
				getString(R.string.label_recent_last_message_shared_location, mContext.getApplicationContext().getResources().getString(R.string.label_me));
			} else {
				message.mMessage = mContext.getApplicationContext().getResources().
					getString(R.string.label_recent_last_message,
					mContext.getApplicationContext().getResources().getString(R.string.label_me), message.mMessage);
			}
		} else if (message.mType == 17
				|| message.mType == 21) {
			boolean isVideoCall = message.mType == 21;
			message.mMessage = ChatUtils.createOutgoingVoipCallEventText(
					mContext, isVideoCall, message.mStatus, message.mDuration);

		} else {
			// Sender name order: the address-book display name, then the looked-up name, then the
			// stored alias, then the raw number.
			String name = message.mNumber;
			ContactItem contact = ChatUtils.getContactItem(message.mNumber);
			if (contact == null) {
				String display = ChatUtils.getContactNameFromNumber(
						message.mNumber, mContext);
				if (display != null) {
					name = display;
				} else if (message.mAlias != null) {
					name = message.mAlias;
				}
			} else {
				name = ChatUtils.getDisplayForContactItem(contact);
			}

			if (message.mType == 16
					|| message.mType == 20) {
				boolean isVideoCall = message.mType == 20;
				message.mMessage = ChatUtils.createIncomingVoipCallEventText(
						mContext, isVideoCall, message.mStatus, message.mDuration);
			} else {
				if ( message.isGeolocPushMessage() ) {
					message.mMessage = mContext.getApplicationContext().getResources().
							getString(R.string.label_recent_last_message_shared_location, 
									name);
				} else {
					// For custom contacts the alias stored with that message is used as sender;
					// with no alias the text is left as it was.
					if (contact != null && contact.isCustomContact()) {
						String alias = RichMessaging.getInstance().getMessagesStringData(message.mMessageId, "alias");
						if (alias != null && alias.length() > 0) {
							message.mMessage = mContext.getApplicationContext().getResources().
									getString(R.string.label_recent_last_message, alias, message.mMessage);
						} else {
							message.mMessage = message.mMessage; 
						}
						
					} else {
						message.mMessage = mContext.getApplicationContext().getResources().
								getString(R.string.label_recent_last_message,name, message.mMessage);
					}
				}
			}
		}
		return message;
	}

	/**
	 * Posted to the main looper, so rows reach the adapter in the order the task found them.
	 */
	private void sendListUpdateMessage(RecentListItem item, String taskId) {
		Message msg = mRecentChangeHandler.obtainMessage();
		Bundle data = new Bundle();
		data.putParcelable("list_item", item);
		data.putString("task_id", taskId);
		msg.setData(data);
		msg.what = RECENT_LIST_UPDATE;
		mRecentChangeHandler.sendMessage(msg);
	}

	/**
	 * Replaces all rows with the batch, split by the page limit unless a search is active.
	 * Example: a limit of 25 and 60 rows give 25 visible and 35 older, with the footer shown.
	 */
	private void updateList(List<RecentListItem> batchItems) {
		Log.d(DTAG, "updateList");

		RecentListItem oldItem = null;
		// The row open in the side pane is remembered before clearing, so its new position can be
		// checked again afterwards.
		if (mDualPane && mChatFragment != null) {
			int index;
			if (mChatFragment.isGroupChat()) {
				index = getGroupChatItemIndex(mChatFragment
						.getSessionIdentifier());
			} else {
				index = getChatItemIndex(mChatFragment.getSessionIdentifier());
			}
			if (index != -1) {
				oldItem = mRecentListItems.get(index);
			}
		}

		// clear all the 3 lists
		mRecentListItems.clear();
		mOlderRecentListItems.clear();
		mRecentListItemsMap.clear();

		// Populate the two lists (old and new)
		for (RecentListItem item : batchItems) {

			if (mRecentListItems.size() < mNumOfItemsToShow
					|| mListAdapter.getTextEditCount() > 0) {
				// No margin used in search, add all
				mRecentListItems.add(item);
			} else {
				// Old items
				mOlderRecentListItems.add(item);
			}

			mRecentListItemsMap.put(item.getContributionId(), item);
		}

		// Add new items to adapter
		mListAdapter.notifyDataSetChanged();
		determineEmptyListTextVisibility();

		// Runs after notifyDataSetChanged so the check lands on the row's new position.
		changeSelectedItemIfNeeded(oldItem);

		if (mOlderRecentListItems.size() == 0) {
			// No older items to show, no footer
			mFooterView.setVisibility(View.GONE);
		} else {
			mFooterView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Applies the held intent once and then drops it.
	 */
	private void setSelectedItemFromIntentIfNeeded() {
		if (mDualPane && mNewIntent != null) {
			newIntentReceived(mNewIntent);
			mNewIntent = null;
		}
	}

	/**
	 * After a reload, moves the check to wherever the open chat's row now sits, matching group
	 * rows by contribution id and one-to-one rows by number, case-insensitively.
	 */
	private void changeSelectedItemIfNeeded(RecentListItem oldItem) {
		if(mDualPane){
			if (oldItem != null && mCurCheckPosition != -1) {
				for (int i = 0; i < mRecentListItems.size(); i++) {
					RecentListItem object = mRecentListItems.get(i);
					if (oldItem.isGroupChatItem()) {
						if (oldItem.getContributionId() != null
								&& object.getContributionId() != null
								&& oldItem.getContributionId().equalsIgnoreCase(
										object.getContributionId())) {
							if (mCurCheckPosition != i) {
								mRecentListView.setItemChecked(mCurCheckPosition, false);
								mCurCheckPosition = i;
								mRecentListView.setItemChecked(mCurCheckPosition, true);
							}
							break;
						}
					} else {
						if (!object.isGroupChatItem() && oldItem.getPhoneNumber() != null
								&& object.getPhoneNumber() != null
								&& oldItem.getPhoneNumber().equalsIgnoreCase(
										object.getPhoneNumber())) {
							if (mCurCheckPosition != i) {
								mRecentListView.setItemChecked(mCurCheckPosition, false);
								mCurCheckPosition = i;
								mRecentListView.setItemChecked(mCurCheckPosition, true);
							}
							break;
						}
					}
				}
			} else {
				// With nothing checked, row 0 is checked if it is the chat already open in the
				// side pane.
				int currentPosition = mRecentListView.getCheckedItemPosition();
				if(mChatFragment != null && (mCurCheckPosition == -1 && currentPosition == -1) && mListAdapter.getCount() > 0) {
					RecentListItem item = mListAdapter.getItem(0);
					if (item.isGroupChatItem()) {
						if (mChatFragment.isGroupChat() && item.isGroupChatItem()
								&& ObjectUtils.bothNullOrEqual(mChatFragment.getSessionIdentifier(), 
										item.getContributionId())) {
							mRecentListView.setItemChecked(0, true);
							mCurCheckPosition = 0;	
						}
					} else {
						if (!mChatFragment.isGroupChat() &&
								ObjectUtils.bothNullOrEqual(mChatFragment.getSessionIdentifier(), 
										item.getPhoneNumber())) {
							mRecentListView.setItemChecked(0, true);
							mCurCheckPosition = 0;
						}
					}
				}	
			}
		}
	}

	/**
	 * Empty-list text follows the adapter's count, which includes search filtering.
	 */
	private void determineEmptyListTextVisibility() {
		if (mView != null) {
			if (mListAdapter.isEmpty()) {
				showEmptyListText();
			} else {
				hideEmptyListText();
			}
		}
	}

	private void showEmptyListText() {
		Log.d(DTAG, "showEmptyListText");
		if (mView != null) {
			mView.findViewById(R.id.statusTextLayout).setVisibility(View.VISIBLE);
		}
	}

	private void hideEmptyListText() {
		Log.d(DTAG, "hideEmptyListText");
		if (mView != null) {
			mView.findViewById(R.id.statusTextLayout).setVisibility(View.GONE);
		}
	}

	/**
	 * Each keystroke stores the text, sets the adapter's edit count to its length and filters.
	 * Returning false leaves the default handling in place.
	 */
	private final SearchView.OnQueryTextListener mQueryListener = new SearchView.OnQueryTextListener() {
		public boolean onQueryTextChange(final String newText) {
			mSearchText = newText;
			if (mListAdapter != null) {
				mListAdapter.setTextEditCount(newText.length());
				mListAdapter.getFilter().filter(newText, mSearchFilterListener);
			}

			return false;
		}

		public boolean onQueryTextSubmit(String query) {
			return false;
		}
	};

	public void onFilterResults() {
		determineEmptyListTextVisibility();
	}

	/**
	 * A null text or a missing view leaves the title unchanged; an empty string hides it.
	 */
	private void setStatusTitleText(String text) {

		if (mView != null && text != null) {
			TextView textView = (TextView) mView
					.findViewById(R.id.recentsStatusText);

			if (textView != null) {
				if (text == null || text.length() == 0) {
					textView.setVisibility(View.GONE);
				} else {
					textView.setVisibility(View.VISIBLE);
					textView.setText(text);
				}
				mTitleStatus = text;
			}
		}
	}

	/**
	 * A null item or emptyView gives a single-chat intent asking for the empty view. Otherwise the
	 * intent mirrors the one built in onItemClick, with the stored name copied into a stand-alone
	 * contact.
	 */
	private Intent createChatIntent(RecentListItem item, boolean emptyView) {

		Intent intent = new Intent();
		if (item == null || emptyView) {
			intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
			intent.putExtra("showEmptyView", true);
		} else {
			final String number = item.getPhoneNumber();
			/* Set action and put contact string */
			if (item.getPartipants() == null) {
				intent.setAction(ChatUtils.NEUSOFT_SINGLE_CHAT);
				intent.putExtra("contact", number);
				ContactItem contact = ChatUtils.getContactItem(number);
				if (contact == null) {
					// Not a contact in the address book
					contact = new ContactItem();
					ArrayList<ContactPhoneNumbers> contactNumbers = new ArrayList<ContactPhoneNumbers>();
					ContactPhoneNumbers contactNumber = new ContactPhoneNumbers();
					contactNumber.setPhoneNumber(number);
					contactNumber.setPrimaryStatus(true);
					contactNumber.setPhoneNumberType(getString(R.string.phoneTypeMobile));
					contactNumbers.add(contactNumber);
					contact.setPhoneNumList(contactNumbers);
					contact.setAlias(item.getAlias());
					if (item.getName() != null) {
						contact.setName(item.getName());
					}
					contact.setRcsContactStatus(true);
				}
				intent.putExtra("contactItem", contact);
				intent.putExtra("isOriginator", true);
			} else {
				intent.setAction(ChatUtils.NEUSOFT_GROUP_CHAT);
				intent.putParcelableArrayListExtra("participants",
						ChatUtils.createContactItemList(item.getPartipants(),
						mContext.getApplicationContext()));
				intent.putExtra("isGroupChat", true);
				if (item.getSubject() != null) {
					intent.putExtra("subject", item.getSubject());
				}
			}
			intent.putExtra("chatOpenVkb", false);
			intent.putExtra("isOriginator", true);
			intent.putExtra("sessionId", item.getSessionId());
			intent.putExtra("contributionId", item.getContributionId());
		}
		return intent;
	}

	/**
	 * Opens the chat for a row, or the empty view when the index is out of range, in the side
	 * pane. An existing fragment made by this list is reused through onNewIntentReceived;
	 * otherwise a new one replaces the container.
	 */
	void showChatSessionItem(int index, Intent chatIntent) {
		mCurCheckPosition = index;
		if (mDualPane) {
			ChatSessionFragment currentFragment = (ChatSessionFragment) getFragmentManager()
					.findFragmentById(R.id.chat_fragment);

			boolean fragmentAddedInThisView = false;
			// Reuse needs the fragment to be added, to have its views created and to carry "view"
			// 2, the value used when this method creates it.
			if (currentFragment != null
					&& currentFragment.isAdded()
					&& currentFragment.isFragmentsViewCreated()) {
				Bundle args = currentFragment.getArguments();
				if (args != null) {
					if (2 == args
							.getInt("view")) {
						fragmentAddedInThisView = true;
					} else {
						fragmentAddedInThisView = false;
					}
				}
			}
			if (fragmentAddedInThisView) {
				if (currentFragment.isVisible()) {
					FragmentTransaction ft = getSherlockActivity()
							.getSupportFragmentManager().beginTransaction();
					ft.hide(currentFragment);
					ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
					ft.commitAllowingStateLoss();
					getSherlockActivity().getSupportFragmentManager()
							.executePendingTransactions();
				}
				Intent intent = chatIntent;
				// Out of range means -1, a negative index, an empty adapter or an index at or
				// beyond the count.
				if (mCurCheckPosition == -1 || mListAdapter.getCount() == 0
						|| mListAdapter.getCount() <= index || index < 0) {
					// With no row and no intent the pane shows the empty view and mChatFragment is
					// cleared, so menu and key handling fall back to the list.
					if (intent == null) {
						intent = createChatIntent(null, true);
						mChatFragment = null;
					} else {
						int itemIndex = mRecentListView.getCheckedItemPosition();
						if(itemIndex != -1){
							mRecentListView.setItemChecked(itemIndex, false);
						}
						mChatFragment = currentFragment;
					}
				} else {
					// A valid row with no intent checks the row and builds its intent; a supplied
					// intent opens that chat and only clears the current check.
					if (intent == null) {
						mRecentListView.setItemChecked(index, true);
						intent = createChatIntent(mListAdapter.getItem(index), false);
					} else {
						int itemIndex = mRecentListView.getCheckedItemPosition();
						if(itemIndex != -1){
							mRecentListView.setItemChecked(itemIndex, false);
						}
					}
					mChatFragment = currentFragment;
				}
				// The fragment is hidden while it switches chats and shown again afterwards.
				currentFragment.onNewIntentReceived(intent);
				FragmentTransaction ft2 = getSherlockActivity()
						.getSupportFragmentManager().beginTransaction();
				ft2.show(currentFragment);
				ft2.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft2.commitAllowingStateLoss();

			} else {
				ChatSessionFragment fragment;
				if (mCurCheckPosition == -1 || mListAdapter.getCount() == 0
						|| mListAdapter.getCount() <= index || index < 0) {
					if (chatIntent == null) {
						Intent intent = createChatIntent(null, true);
						fragment = ChatSessionFragment.newInstance(index, intent,
								2);
						mChatFragment = null;
					} else {
						int itemIndex = mRecentListView.getCheckedItemPosition();
						if(itemIndex != -1){
							mRecentListView.setItemChecked(itemIndex, false);
						}
						fragment = ChatSessionFragment.newInstance(index, chatIntent,
								2);
						mChatFragment = fragment;
					}
				} else {
					mRecentListView.setItemChecked(index, true);
					fragment = ChatSessionFragment.newInstance(index, createChatIntent(mListAdapter
							.getItem(index), false), 2);
					mChatFragment = fragment;
				}
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.chat_fragment, fragment, null);
				ft
						.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
				ft.commitAllowingStateLoss();
			}
			// The menu is rebuilt because onPrepareOptionsMenu depends on whether a chat is open.
			updateMenu();
		}
	}
	
	/**
	 * Posted rather than called directly, so it runs after the current callback on the handler's
	 * looper; failures such as a detached activity are ignored.
	 */
	private void updateMenu() {
		mHandler.post(new Runnable() {
            public void run() {
				try {
					getSherlockActivity().supportInvalidateOptionsMenu();
				} catch (Exception e) {

				}
            }
		});
	}

	/**
	 * Switches the open chat to the empty view and clears the check, provided the position is
	 * still within the list.
	 */
	private void removeCurrentChatFragment() {
		if (mChatFragment != null) {
			mChatFragment.onNewIntentReceived(createChatIntent(null, true));
			mChatFragment = null;
			if (mCurCheckPosition != -1 && mCurCheckPosition < mRecentListView.getCount()) {
				mRecentListView.setItemChecked(mCurCheckPosition, false);
				mCurCheckPosition = -1;
			}
		}
	}

	/**
	 * While a chat is open in dual pane, every menu item goes to the chat fragment; otherwise only
	 * refresh is handled here.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean handled = false;
		if (mDualPane && mChatFragment != null) {
			handled = mChatFragment.optionsItemSelected(item);
		} else {
			if (item.getItemId() == R.id.menu_refresh_list) {
				onRefreshList();
				handled = true;
			}
		}
		return handled;
	}

	/**
	 * Single pane shows the list's own items; dual pane hides them and lets the open chat, if any,
	 * set up its items. The search view is then bound each time the menu is prepared.
	 */
	@Override
	public void onPrepareOptionsMenu(final Menu menu) {

		final boolean showChatMenuItem = !mDualPane;
		final boolean showSettingsMenuItem = !mDualPane;
		final boolean showSearchMenuItem = !mDualPane;
		menu.findItem(R.id.menu_item_search).setVisible(showSearchMenuItem);
		menu.findItem(R.id.menu_item_settings).setVisible(showSettingsMenuItem);
		
		// The chat item's visibility is left unchanged when the customer variant matches one fixed
		// value.
		if ( !RcsSettings.getInstance().getCustomerVariant()
				.equalsIgnoreCase("airbus") ) {
			menu.findItem(R.id.menu_item_chat).setVisible(showChatMenuItem);
		}

		menu.findItem(R.id.menu_item_new_contact).setVisible(false);
		menu.findItem(R.id.menu_item_refresh_contacts).setVisible(false);
		menu.findItem(R.id.invite_contacts_menu_item).setVisible(false);
		menu.findItem(R.id.menu_refresh_list)
				.setVisible(
						mDualPane ? false
								: RcsSettings.getInstance()
										.isMessageStoreSupported());
		
		setChatButtonVisibility(RcsSettings.getInstance()
				.isServiceActivated());
		
		if (mDualPane) {
			if (mChatFragment != null) {
				mChatFragment.prepareOptionsMenu(menu);
			} else {
				ChatSessionFragment.hideChatItemsFromMenu(getSiltaActivity(), menu);
			}
		} else {
			ChatSessionFragment.hideChatItemsFromMenu(getSiltaActivity(), menu);
		}
		// Search view
		if (mDualPane && !isDetached()) {
			// In dual pane the search view lives in the activity layout and stays hidden until
			// search is opened externally.
			mSearchView = (SearchView) getActivity().findViewById(
					R.id.fragmentSearchView);
			mSearchView.setVisibility(View.GONE);
		} else {
			mSearchView = (SearchView) menu.findItem(R.id.menu_item_search)
					.getActionView();
		}

		mSearchView.setOnQueryTextListener(mQueryListener);
		mSearchView.setQueryHint(getString(R.string.hint_search));
		mSearchView.setOnSearchClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				setMenuItemVisibilitiesForSearchMode(menu);
				v.requestFocus();
			}
		});

		// Closing search restores the menu items, clears the filter and text and refreshes the
		// menu if search had been opened externally.
		mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
			public boolean onClose() {
				try {
					if (!RcsSettings.getInstance().getCustomerVariant().equalsIgnoreCase("airbus")) {
						menu.findItem(R.id.menu_item_chat)
								.setVisible(showChatMenuItem);
					}

					menu.findItem(R.id.menu_item_settings).setVisible(
							showSettingsMenuItem);
					if (mListAdapter != null) {
						mListAdapter.setTextEditCount(0);
						mListAdapter.getFilter().filter("");
					}
					mSearchText = null;
					if (mSearchModeExternallyOpened) {
						mSearchModeExternallyOpened = false;
						updateMenu();
					}
				} catch (Exception e) {
					Log.d(DTAG, "SearchView:onClose", e);
				}
				mSearchText = null;
				return false;
			}
		});

		// Externally opened search is re-applied on every menu rebuild, so it survives
		// invalidation.
		if (isSearchModeExternallyOpened()) {
			setMenuItemVisibilitiesForSearchMode(menu);
			mSearchView.setVisibility(View.VISIBLE);
			mSearchView.setIconified(false);
			mSearchView.requestFocus();
		}
	}

	private void setMenuItemVisibilitiesForSearchMode(Menu menu) {
		menu.findItem(R.id.menu_item_chat).setVisible(false);
		menu.findItem(R.id.menu_item_settings).setVisible(false);
	}

	/**
	 * The full message store sync runs on its own thread; the refresh bar is hidden in finally,
	 * and the change is posted to mHandler's looper.
	 */
	public void onRefreshList() {
		setRefreshMessagesStatusBarVisibility(true);
		Thread t = new Thread() {

			@Override
			public void run() {
				try {
					Log.d(DTAG, "start fulle message store sync");
					MessageStoreSync storeSync = MessageStoreSync.getInstance();
					storeSync.startMessageStoreSync(true);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					setRefreshMessagesStatusBarVisibility(false);
				}
			}

		};
		t.start();
	}

	/**
	 * Leaving the tab closes search without a menu refresh and lets the open chat know it lost
	 * focus; exceptions are ignored.
	 */
	public void onTabFocusLost() {
		try {
			if (mChatFragment != null) {
				mChatFragment.onFragmentFocusLost();
			}
			if (mSearchView != null) {
				mSearchView.clearFocus();
				mSearchView.setQuery("", false);
				if (!mSearchView.isIconified()) {
					mSearchView.setIconified(true);
				}
				if (mDualPane) {
					mSearchView.setVisibility(View.GONE);
				}
				mSearchModeExternallyOpened = false;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void handleServiceStatusChanged(boolean isRegistered,
			boolean isServiceActivated, String statusText) {
		setStatusTitleText(statusText);
		setChatButtonVisibility(isServiceActivated);
		if (mChatFragment != null)
			mChatFragment.onRegistrationStatusChanged(isRegistered);
	}

	/**
	 * Back closes, in order, the chat's share menu, then an open search, then in dual pane the
	 * open chat; with no chat open in dual pane it finishes the activity. In single pane with
	 * neither menu open it is not handled.
	 */
	public boolean onBackPressed() {
		boolean handled = false;
		if (mChatFragment != null && mChatFragment.isShareMenuOpen()) {
			mChatFragment.closeShareMenu();
			handled = true;
		} else if (mSearchView != null && !mSearchView.isIconified()) {
			mSearchView.setQuery(null, false);
			mSearchView.setIconified(true);

			if (mDualPane) {
				mSearchView.setVisibility(View.GONE);
			}
			mSearchModeExternallyOpened = false;
			handled = true;
		} else if (mDualPane) {
			if (mChatFragment != null) {
				mChatFragment.onBackPressed();
				removeCurrentChatFragment();
				updateMenu();
			} else {
				((Activity) mContext).finish();
			}
			handled = true;
		}
		return handled;
	}

	public ChatSessionFragment getChatSessionFragment() {
		return mChatFragment;
	}

	/**
	 * Results go to the side-pane chat only when this list created it. A checked one-to-one row is
	 * then unchecked, and any lookup error is ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode,
			Intent data) {
		ChatSessionFragment currentFragment = (ChatSessionFragment) getFragmentManager()
				.findFragmentById(R.id.chat_fragment);
		if (currentFragment != null && currentFragment.isAdded()) {
			Bundle args = currentFragment.getArguments();
			if (args != null) {
				if (2 == args
						.getInt("view")) {
					currentFragment.onActivityResult(requestCode, resultCode,
							data);
					updateMenu();
					if (mCurCheckPosition != -1 && mCurCheckPosition < mRecentListView.getCount() 
																	&& mCurCheckPosition < mListAdapter.getCount()) {
						try {
							RecentListItem item = mListAdapter.getItem(mCurCheckPosition);
							if (item != null && !item.isGroupChatItem()) {
								mRecentListView.setItemChecked(mCurCheckPosition, false);
								mCurCheckPosition = -1;
							}
						} catch (Exception e) {
						}	
					}
				}
			}
		}
	}

	/**
	 * A chat already in the list opens through its row, so the row gets checked; otherwise the
	 * intent itself is shown with nothing checked.
	 */
	public void newIntentReceived(Intent intent) {
		if (intent != null) {
			int index = -1;
			if (intent.getBooleanExtra("isGroupChat", false)) {
				index = getGroupChatItemIndex(
						intent.getStringExtra("contributionId"));
			} else {
				index = getChatItemIndex(intent.getStringExtra("contact"));
			}
			if (index != -1) {
				showChatSessionItem(index, null);
			} else {
				showChatSessionItem(index, intent);
			}
		}
	}

	/**
	 * Returns the first one-to-one row whose number equals the contact, ignoring case, or -1 for a
	 * null or empty contact or no match.
	 */
	private int getChatItemIndex(String contact) {
		if (contact != null && contact.length() != 0) {
			for (int i = 0; i < mRecentListItems.size(); i++) {
				RecentListItem object = mRecentListItems.get(i);
				if (!object.isGroupChatItem() && object.getPhoneNumber() != null
						&& contact.equalsIgnoreCase(object.getPhoneNumber())) {
					return i;
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	private void setChatButtonVisibility(boolean show) {
		if (mDualPane && mView != null) {
			ImageButton button = (ImageButton) mView
					.findViewById(R.id.bottomActionMenuButtonNewChat);
			if (show) {
				button.setVisibility(View.VISIBLE);
			} else {
				button.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Same lookup for group rows, matched by contribution id.
	 */
	private int getGroupChatItemIndex(String contributionId) {
		if (contributionId != null && contributionId.length() != 0) {
			for (int i = 0; i < mRecentListItems.size(); i++) {
				RecentListItem object = mRecentListItems.get(i);
				if (object.isGroupChatItem() && object.getContributionId() != null
						&& contributionId.equalsIgnoreCase(object
										.getContributionId())) {
					return i;
				}
			}
		} else {
			return -1;
		}
		return -1;
	}

	/**
	 * Key events go to the open chat; with none, the event is reported as not handled.
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (mChatFragment != null) {
			return mChatFragment.dispatchKeyEvent(event);
		} else {
			return false;
		}
	}
	/**
	 * Any failure, including no connected API, is reported as no polling.
	 */
	public boolean isOptionsPollingOngoing() {
		boolean polling = false;
		try {
			polling = mCapabilityApi.isCapabilityPollingOngoing();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return polling;
	}
	
	 public void capabilityPollingStatusChanged(boolean isStarted) {

	 }
	
	/**
	 * Posted to mHandler so callers on background threads, such as onRefreshList, do not touch
	 * views; a destroyed view's exception is only logged.
	 */
	private void setRefreshMessagesStatusBarVisibility(final boolean visible) {

		mHandler.post(new Runnable() {
			public void run() {
				try {
					if (visible) {
						RecentListFragment.this.mView.findViewById(
								R.id.refreshMessagesStatusLayout).setVisibility(
								View.VISIBLE);
					} else {
						RecentListFragment.this.mView.findViewById(
								R.id.refreshMessagesStatusLayout).setVisibility(
								View.GONE);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	 /**
	  * Connected on every onActivityCreated and released in onDestroyView.
	  */
	 private void connectCapabilityApi() {
		 mCapabilityApi = new CapabilityApi(getActivity());
		 mCapabilityApi.addApiEventListener(mCapabilityApiListener);
		 mCapabilityApi.connectApi();
	}
	
	 protected ClientApiListener mCapabilityApiListener = new ClientApiListener(){
			public void handleApiConnected() {
				
			}

			public void handleApiDisconnected() {
				
			}
			
			public void handleApiDisabled() {
				
			}
	 };

	@Override
	public String getFragmentName() {
		return "RecentListFragment";
	}
}
