/*
 * Shows the notification history as a paged list, where tapping a row opens an action panel row
 * under it with detail, unlock, mark and delete actions. Notification requests go through the
 * PushUtils singleton, and the replies come back to this fragment's willRequest, successRequest
 * and failedRequest callbacks, which update _datas and notify the adapter. Pages of 30 are fetched
 * by loadData, which stores the load mode; the history reply reads that mode to either replace the
 * list (initial load or pull-to-refresh) or append to it (scrolling to the footer). The open panel
 * is an extra BeanNotification flagged as a panel and stored in _datas itself, so _panelPosition
 * must follow its index through every insert and delete. _isCompleted lets only one history
 * request run at a time.
 */
package com.torvabex.mobilecredential.push;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.torvabex.commonlib.Operation;
import com.torvabex.commonlib.SharedUtils;
import com.torvabex.commonlib.Utils;
import com.torvabex.http.AsyncTaskDelegate;
import com.torvabex.http.task.TaskUnlockDoor;
import com.torvabex.mobilecredential.R;
import com.torvabex.mobilecredential.common.DialogConfirm;
import com.torvabex.mobilecredential.common.MobileApplication;
import com.torvabex.mobilecredential.common.SwipeItemLayout;
import com.torvabex.mobilecredential.common.SwipeMenuRecyclerView;
import com.torvabex.mobilecredential.mobile.BaseFragment;
import com.torvabex.mobilecredential.mobile.MainActivity;
import com.segment.analytics.Properties;
import com.stanley.pushlibrary.IRequestPushCallback;
import com.stanley.pushlibrary.PushUtils;
import com.stanley.pushlibrary.bean.BeanNotification;
import com.stanley.pushlibrary.module.ERequestPushType;

import java.util.ArrayList;
import java.util.List;

/**
 * 通知界面
 */
public class FragmentNotification extends BaseFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,IRequestPushCallback<Object> {

    /**
     * 初始加载
     */
    public static final int MODE_LOAD = 0;

    /**
     * 上拉加载更多
     */
    public static final int MODE_LOAD_MORE = 1;

    /**
     * 下拉刷新
     */
    public static final int MODE_LOAD_PULL_REFRESH = 2;

    /**
     * Set in onCreateView from the hosting activity; loadData returns early while it is still
     * null, and the callbacks use it for progress dialogs and toasts.
     */
    private MobileApplication _app = null;

    private SwipeMenuRecyclerView _listView = null;
    /**
     * Pull-to-refresh wrapper. Its spinner is turned off by the history reply, by a failed history
     * request, by loadData when a request is already running, and by scroll events that do not
     * start a load-more.
     */
    private SwipeRefreshLayout _srRefresh = null;

    /**
     * Backing list for the notification rows, plus the panel row while one is open. The footer is
     * not stored here: getItemCount adds it, at index _datas.size().
     */
    private List<BeanNotification> _datas = null;
    private MyAdapter _adapter = null;

    // 判断滑动删除引导图
    private View _viewGuideSlidLeft = null;
    /**
     * Checked means the swipe guide should not be shown again; onClick reads it when the guide is
     * tapped.
     */
    private CheckBox _cbGuide = null;

    /**
     * 定义控制面板的位置
     */
    private int _panelPosition = -1;

    //当前加载方式
    private int _currentLoadMode = FragmentNotification.MODE_LOAD;

    //分页逻辑定义的变量
    private static final int VIEW_TYPE_ITEM = 0;
    /**
     * View types returned by getItemViewType; onCreateViewHolder treats any type other than ITEM
     * or PANEL as the footer.
     */
    private static final int VIEW_TYPE_PANEL = 1;
    private static final int VIEW_TYPE_FOOTER = 2;

    /**
     * 每页显示的数据量
     */
    private static final int PAGE_SIZE = 30;

    /**
     * 当前是否加载完成
     */
    private boolean _isCompleted = true;

    /**
     * Pull-to-refresh reloads the first page, using the same starting id of -1 as the initial
     * load.
     */
    @Override
    public void onRefresh() {
        loadData(FragmentNotification.MODE_LOAD_PULL_REFRESH, -1);
    }

    public static FragmentNotification newInstance() {
        return new FragmentNotification();
    }

    /**
     * Whether rows show the local-time block. It is read from the app in onCreateView and read
     * again each time the fragment is shown.
     */
    private boolean _isShowLocalTime = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notification, container, false);

        // Registers this fragment to receive push request callbacks before any request is made.
        PushUtils.getInstance().setRequestPushCallback(this);

        // _app stays null if no activity is attached yet; loadData checks for that before sending
        // anything.
        if(getActivity() != null)
        {
            _app = (MobileApplication)getActivity().getApplication();
        }

        _isShowLocalTime = _app.queryShowLocalTime();

        _cbGuide = view.findViewById(R.id.cb_guide);
        // The checkbox starts checked once the guide is no longer needed, and the guide view is
        // shown only while it still is.
        _cbGuide.setChecked(!SharedUtils.isNeedGuideSlidLeftMenu(getActivity()));
        _viewGuideSlidLeft = view.findViewById(R.id.ll_guildSlidLeft);
        _viewGuideSlidLeft.setOnClickListener(this);
        _viewGuideSlidLeft.setVisibility(SharedUtils.isNeedGuideSlidLeftMenu(getActivity()) ? View.VISIBLE : View.GONE);

        // The left button opens the navigation drawer through onClick.
        FrameLayout btn_left = view.findViewById(R.id.btn_left);
        btn_left.setVisibility(View.VISIBLE);
        btn_left.setOnClickListener(this);
        ImageButton img_left = view.findViewById(R.id.img_left);
        img_left.setImageResource(R.drawable.icon_menu);

        TextView tv_title = view.findViewById(R.id.tv_title);
        // Tapping the title sends a message request through sendMessage.
        tv_title.setText(R.string.notification);
        tv_title.setOnClickListener(this);

        TextView btn_text_right = view.findViewById(R.id.btn_text_right);
        // The right text button is dismiss-all; onClick asks for confirmation first.
        btn_text_right.setText(R.string.dismiss_all);
        btn_text_right.setOnClickListener(this);

        _srRefresh = view.findViewById(R.id.sr_refresh);
        _srRefresh.setColorSchemeResources(R.color.top_bar_background);
        _srRefresh.setProgressBackgroundColorSchemeResource(R.color.disable_color);

        // _datas is created before the adapter is set, because the adapter's getItemCount reads
        // it.
        _datas = new ArrayList<>();
        _listView = view.findViewById(R.id.listView);
        _listView.setLayoutManager(new LinearLayoutManager(getActivity()));
        _adapter = new MyAdapter(getActivity());
        _listView.setAdapter(_adapter);
        _listView.setHasFixedSize(true);
        _listView.setItemAnimator(new DefaultItemAnimator());

        _srRefresh.setOnRefreshListener(this);
        // The first page is requested 150 ms later through the list's message queue, not directly
        // inside onCreateView.
        _listView.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData(MODE_LOAD, -1);
            }
        }, 150);

        // Drives load-more. onHiddenChanged removes this listener when the fragment is hidden and
        // adds it again when it is shown.
        _listView.addOnScrollListener(onScrollListener);

        return view;
    }

    /**
     * 在指定位置插入
     *
     * @param position
     *            位置
     */
    protected void insertItemByPosition(int position) {

        // Opens the panel at position, one below the tapped row, or closes it if it is already
        // there. The old panel is removed first, and if it sat above the target, the target moves
        // up one. Example: panel at 3 under row 2, tap row 5, so the target is 6; after index 3 is
        // removed the tapped row sits at 4, so the panel goes to 5. Tapping row 2 again gives
        // target 3, equal to _panelPosition, so the panel stays removed and _panelPosition becomes
        // -1.
        RemoveItemByIsPanel();

        if (_panelPosition != -1 && _panelPosition < position) {// 上方的面板已被移除，目标位置前移一位
            position = position - 1;
        }
        if (_panelPosition != position) {
            _panelPosition = position;
            // A target of 0 inserts no panel, so this method never places a panel at index 0.
            if (_adapter != null && position > 0) {
                _adapter.notifyItemInserted(position);
                BeanNotification beanPanel = new BeanNotification();
                beanPanel.setIsPanel(true);
                _datas.add(position, beanPanel);
                _adapter.notifyItemRangeChanged(position, _adapter.getItemCount());
            }
            // Scrolls so that the new panel, or the place of the one just closed, is on screen.
            _listView.smoothScrollToPosition(position);
        } else {
            _panelPosition = -1;
        }

        // Rebinds every row so the divider line hidden above the open panel is updated.
        _adapter.notifyItemRangeChanged(0, _adapter.getItemCount());
    }

    /**
     * 移除isPanel为ture的item
     */
    protected void RemoveItemByIsPanel() {

        // Removes each panel row and notifies the adapter of each removal. _panelPosition is left
        // unchanged, because insertItemByPosition still needs the old value to shift its target.
        for (int i = 0; i <_datas.size(); i++) {
            if(_datas.get(i).isPanel()) {
                _adapter.notifyItemRemoved(i);
                _datas.remove(i);
                _adapter.notifyItemRangeChanged(i, _adapter.getItemCount());
            }
        }
    }

    /**
     * Runs before each push request starts. Mark, dismiss, dismiss-all and send-message show the
     * progress dialog. A history request instead marks a load as running, so loadData refuses
     * another one, and it shows the dialog only for the initial load, because pull-to-refresh has
     * its own spinner and load-more has the footer row. Read-status requests show nothing.
     */
    @Override
    public void willRequest(ERequestPushType type) {
        switch (type)
        {
            case REQUEST_PUSH_TYPE_MARK_NOTIFICATION_CPNS:
            {
                _app.showProgressDialog(getActivity(), R.string.loading_message);
                break;
            }
            case REQUEST_PUSH_TYPE_DISMISS_NOTIFICATION_CPNS:
            {
                _app.showProgressDialog(getActivity(), R.string.loading_message);
                break;
            }
            case REQUEST_PUSH_TYPE_DISMISS_ALL_NOTIFICATIONS_CPNS:
            {
                _app.showProgressDialog(getActivity(), R.string.loading_message);
                break;
            }
            case REQUEST_PUSH_TYPE_NOTIFICATION_HISTORY_CPNS:
            {
                _isCompleted = false;
                if(_currentLoadMode == FragmentNotification.MODE_LOAD)
                    _app.showProgressDialog(getActivity(), R.string.loading_message);
                break;
            }
            case REQUEST_PUSH_TYPE_SEND_MESSAGE_CPNS:
            {
                _app.showProgressDialog(getActivity(), R.string.loading_message);
                break;
            }
        }
    }

    /**
     * Handles each push reply. For the per-notification types, strParam is compared with each
     * row's notification id converted to a string, and a null strParam ends the handling.
     */
    @Override
    public void successRequest(ERequestPushType type, String strParam, Object object) {
        switch (type)
        {
            case REQUEST_PUSH_TYPE_NOTIFICATION_READ_STATUS_CPNS:
            {
                // 切换已读状态
                if(strParam == null) return;
                // Flips the local read flag rather than setting it, to match
                // setNotificationReadStatus, which sends the opposite of the current flag. There
                // is no break, so every row with this id is flipped. No dialog was shown for this
                // type, so none is dismissed.
                for(BeanNotification notification : _datas)
                {
                    if(strParam.equals("" + notification.getNotificationId()))
                    {
                        notification.setIsRead(!notification.isRead());
                        _adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case REQUEST_PUSH_TYPE_MARK_NOTIFICATION_CPNS:
            {
                // 标记
                _app.dismissProgressDialog();
                if(strParam == null) return;
                for(BeanNotification notification : _datas)
                {
                    if(strParam.equals("" + notification.getNotificationId()))
                    {
                        // The same toggle markNotification sent: priority 0 becomes 1, and any
                        // other value becomes 0.
                        int iStatus = (notification.getPriority() == 0) ? 1 : 0;
                        notification.setPriority(iStatus);
                        _adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            case REQUEST_PUSH_TYPE_DISMISS_NOTIFICATION_CPNS:
            {
                // 删除一条通知
                _app.dismissProgressDialog();
                if(strParam == null) return;
                // Scans from the end and stops at the first row whose id matches.
                for(int i = _datas.size() - 1; i >= 0; i--)
                {
                    if(strParam.equals("" + _datas.get(i).getNotificationId()))
                    {
                        // An open panel directly under the removed row (index i + 1) is removed
                        // first; because it sits after i, removing it does not shift row i. A
                        // panel further down moves up one. Example: with the panel at 4,
                        // dismissing row 1 leaves the panel at 3.
                        if(_panelPosition == (i + 1))
                        {
                            // Skips the removal if _panelPosition points past the end of the list.
                            if(_panelPosition < _datas.size())
                            {
                                _datas.remove(_panelPosition);
                                _panelPosition = -1;
                            }
                        }
                        else if(_panelPosition > (i + 1))
                        {
                            _panelPosition -= 1;
                        }
                        _datas.remove(i);
                        _adapter.notifyDataSetChanged();
                        break;
                    }
                }
                break;
            }
            case REQUEST_PUSH_TYPE_DISMISS_ALL_NOTIFICATIONS_CPNS:
            {
                // 删除所有通知
                AnalyticsTrack(" Notification Dismissed", new Properties().putValue("all", true));
                _app.ToastMessage(R.string.dismiss_all_success_message);
                // Reloads from the first page. There is no dismissProgressDialog call here; the
                // MODE_LOAD history reply dismisses the dialog.
                loadData(FragmentNotification.MODE_LOAD, -1);
                break;
            }
            case REQUEST_PUSH_TYPE_NOTIFICATION_HISTORY_CPNS:
            {
                // 通知历史
                if (_currentLoadMode == FragmentNotification.MODE_LOAD
                        || _currentLoadMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                    // Load-more showed no dialog, so only the other two modes dismiss it.
                    _app.dismissProgressDialog();
                }
                // If the fragment is detached, the reply is dropped, but the running flag is
                // cleared so later loads are not refused.
                if (getActivity() == null) {
                    _isCompleted = true;
                    return;
                }

                // A reply that is not a list goes to the error toast in the else branch below.
                if (object != null && object instanceof List) {
                    List<BeanNotification> lstTmp = (List<BeanNotification>) object;
                    if (_currentLoadMode == FragmentNotification.MODE_LOAD || _currentLoadMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                        if (_currentLoadMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                            // Only pull-to-refresh has a spinner to stop; the initial load used
                            // the progress dialog instead.
                            _srRefresh.setRefreshing(false);
                        }
                        // Clearing the list also drops any panel row, so _panelPosition is reset
                        // with it.
                        _datas.clear();
                        _datas.addAll(lstTmp);
                        _panelPosition = -1;
                        // Only a full page suggests another page exists: 30 or 60 rows enable the
                        // footer, while 29 or 0 do not.
                        if(_datas.size() > 0 && _datas.size() % PAGE_SIZE == 0)
                            _adapter.setIsCanLoadMore(true);
                        else
                            _adapter.setIsCanLoadMore(false);
                        _adapter.notifyDataSetChanged();
                        // 加载更新，默认滑动至顶部
                        _listView.scrollToPosition(0);
                    } else if (_currentLoadMode == FragmentNotification.MODE_LOAD_MORE) {
                        // The page goes after any open panel, which keeps its place and is not
                        // counted as a notification.
                        _datas.addAll(lstTmp);
                        // Example: 30 rows plus a panel (31), plus a new page of 30, gives 61
                        // rows, counted as 60, so the footer stays.
                        int iCount = (_panelPosition != -1) ? _datas.size() - 1 : _datas.size();
                        if(iCount > 0 && iCount % PAGE_SIZE == 0)
                            _adapter.setIsCanLoadMore(true);
                        else
                            _adapter.setIsCanLoadMore(false);
                        _adapter.notifyDataSetChanged();
                    }
                    // An empty page shows the no-notification toast and ends the load here.
                    if (lstTmp.isEmpty()) {
                        _app.ToastMessage(R.string.no_notification);
                        _isCompleted = true;
                        return;
                    } else {
                        // A stored event id means a pending jump to one notification. findItem
                        // opens that row's panel and clears the running flag itself; passing true
                        // keeps it from reloading when the event is not in this page.
                        if(SharedUtils.getNotificationEventID(getActivity()) != -1){
                            findItem(true);
                        } else {
                            _isCompleted = true;
                        }
                    }
                } else {
                    // Null or non-list reply: the spinner is stopped, a generic error is shown and
                    // the load is marked finished.
                    if (_currentLoadMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                        _srRefresh.setRefreshing(false);
                    }
                    _app.ToastMessage(R.string.http_error_return_null);
                    _isCompleted = true;
                    return;
                }
                break;
            }
            case REQUEST_PUSH_TYPE_SEND_MESSAGE_CPNS:
            {
                _app.dismissProgressDialog();
                break;
            }
        }
    }

    /**
     * Mirrors successRequest. Each type clears its progress dialog and shows the string resource
     * passed in by the push library.
     */
    @Override
    public void failedRequest(ERequestPushType type, int iFailedResId) {
        switch (type)
        {
            case REQUEST_PUSH_TYPE_MARK_NOTIFICATION_CPNS:
            {
                // 标记
                _app.dismissProgressDialog();
                _app.ToastMessage(iFailedResId);
                break;
            }
            case REQUEST_PUSH_TYPE_DISMISS_NOTIFICATION_CPNS:
            {
                // 删除一条通知
                _app.dismissProgressDialog();
                _app.ToastMessage(iFailedResId);
                break;
            }
            case REQUEST_PUSH_TYPE_DISMISS_ALL_NOTIFICATIONS_CPNS:
            {
                // Dismiss-all failures are tracked with all set to false; successes are tracked
                // with true.
                AnalyticsTrack(" Notification Dismissed", new Properties().putValue("all", false));
                _app.dismissProgressDialog();
                _app.ToastMessage(iFailedResId);
                break;
            }
            case REQUEST_PUSH_TYPE_NOTIFICATION_HISTORY_CPNS:
            {
                // Cleared before the detach check, so a failure while detached does not block
                // later loads.
                _isCompleted = true;
                if (_currentLoadMode == FragmentNotification.MODE_LOAD
                        || _currentLoadMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                    _app.dismissProgressDialog();
                }
                if (getActivity() == null) {
                    return;
                }
                if (_currentLoadMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                    _srRefresh.setRefreshing(false);
                }

                // A generic unknown error is replaced with a message specific to loading
                // notifications.
                if (R.string.http_error_unknown == iFailedResId) {
                    iFailedResId = R.string.http_failed_load_notification;
                }
                _app.ToastMessage(iFailedResId);
                break;
            }
            case REQUEST_PUSH_TYPE_SEND_MESSAGE_CPNS:
            {
                _app.dismissProgressDialog();
                _app.ToastMessage(iFailedResId);
                break;
            }
        }
    }

    /**
     * Renders _datas as notification rows and panel rows, plus a trailing footer while another
     * page may follow. The activity context taken at construction is used both for inflation and
     * for the unlock progress dialog.
     */
    private class MyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private LayoutInflater inflater = null;
        private Context context;

        MyAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            this.context = context;
        }

        /**
         * Set only by the history reply, from whether the last page was full; read by getItemCount
         * and the scroll listener.
         */
        private boolean isCanLoadMore = false;

        /**
         * 判断是否可以加载更多
         *
         * @return true:可加载更多 false:不可加载更多
         */
        private boolean isCanLoadMore() {
            return isCanLoadMore;
        }

        /**
         * 设置是否可以加载更多参数
         *
         * @param canLoadMore 是否可以加载更多
         */
        private void setIsCanLoadMore(Boolean canLoadMore) {
            isCanLoadMore = canLoadMore;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = inflater.inflate(R.layout.layout_list_item_notification_with_menu, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_PANEL) {
                View view = inflater.inflate(R.layout.layout_list_item_notification_panel, parent, false);
                return new PanelViewHolder(view);
            }
            else { // 底部加载更多
                View view = inflater.inflate(R.layout.list_load_footer, parent, false);
                return new FooterViewHolder(view);
            }
        }

        /**
         * Panel listeners read the notification from getAdapterPosition() - 1 at click time, not
         * from the bound position, so they act on the row just above the panel even after rows
         * have shifted.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof PanelViewHolder) {
                PanelViewHolder panelViewHolder = (PanelViewHolder) viewHolder;
                panelViewHolder.rl_view_detail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Utils.isFastDoubleClick drops a tap that follows another too quickly;
                        // each click handler in this file starts with this check.
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // Opening the details also marks an unread notification as read on the
                        // server.
                        if (!_datas.get(viewHolder.getAdapterPosition() - 1).isRead())
                        {
                            setNotificationReadStatus(_datas.get(viewHolder.getAdapterPosition() - 1));
                        }

                        DialogNotificationDetail dialog = new DialogNotificationDetail(getActivity(),
                                _datas.get(viewHolder.getAdapterPosition() - 1), false);
                        dialog.showDialog();
                    }
                });

                panelViewHolder.rl_unlock.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }

                        // Unlock, mark and delete from the panel all require the app to be
                        // registered.
                        if (!_app.isRegistered()) {
                            _app.ToastMessage(R.string.check_no_register);
                            return;
                        }

                        int iDoorId = _datas.get(viewHolder.getAdapterPosition() - 1).getDoorId();
                        // A door id of -1 means there is nothing to unlock.
                        if(iDoorId == -1)
                            return;
                        // Unlock proceeds only when the app reports status 0 for this door; any
                        // other status does nothing. If the door needs a second factor, the device
                        // supports it and Operation.checkPasswordToUnLock returns false, the MFA
                        // dialog is shown instead.
                        if (_app.getDoorStatus(iDoorId) == 0) {
                            // check MFA First.
                            if (_app.getDoorMultiFactorRequired(iDoorId)
                                    && SharedUtils.isSupportMFA(getActivity())
                                    && !Operation.checkPasswordToUnLock(_app.getApplicationContext())) {
                                showMFADialog();
                                return;
                            }
                            // The row is marked read only once the unlock is about to be sent, not
                            // when the MFA dialog stops it.
                            if (!_datas.get(viewHolder.getAdapterPosition() - 1).isRead())
                            {
                                setNotificationReadStatus(_datas.get(viewHolder.getAdapterPosition() - 1));
                            }
                            unlockDoor(iDoorId);
                        }
                    }
                });
                panelViewHolder.rl_mark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }

                        if (!_app.isRegistered()) {
                            _app.ToastMessage(R.string.check_no_register);
                            return;
                        }
                        if (!_datas.get(viewHolder.getAdapterPosition() - 1).isRead())
                        {
                            // An unread row is marked read and then marked; the two requests go
                            // out one after the other.
                            setNotificationReadStatus(_datas.get(viewHolder.getAdapterPosition() - 1));
                        }
                        markNotification(_datas.get(viewHolder.getAdapterPosition() - 1));
                    }
                });
                panelViewHolder.rl_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }

                        if (!_app.isRegistered()) {
                            _app.ToastMessage(R.string.check_no_register);
                            return;
                        }

                        // Deletion waits for the confirm dialog, and the row is looked up again
                        // when Yes is tapped.
                        DialogConfirm dialog = new DialogConfirm(getActivity(), R.string.confirm_delete_notification,
                                new DialogConfirm.OnYesCallbackListener() {
                                    @Override
                                    public void onYesCallBack() {
                                        dismissNotification(_datas.get(viewHolder.getAdapterPosition() - 1));
                                    }
                                });
                        dialog.showDialog();
                    }
                });
                // The panel's mark label follows the notification above it: it reads unmark when
                // the priority is nonzero.
                if (_datas.get(viewHolder.getAdapterPosition() - 1).getPriority() != 0) {
                    panelViewHolder.tv_mark.setText(R.string.item_swipe_menu_unmark);
                } else {
                    panelViewHolder.tv_mark.setText(R.string.item_swipe_menu_mark);
                }

                // Unlock is enabled only for door ids other than -1 and 0. setClickable(false)
                // comes after setOnClickListener above, which on Android makes a view clickable,
                // so this order keeps the disabled state.
                if (_datas.get(viewHolder.getAdapterPosition() - 1).getDoorId() != -1
                        && _datas.get(viewHolder.getAdapterPosition() - 1).getDoorId() != 0) {
                    panelViewHolder.rl_unlock.setClickable(true);
                    panelViewHolder.img_unlock.setImageResource(R.drawable.button_unlock_bg);
                    if (getActivity() != null) {
                        panelViewHolder.tv_unlock.setTextColor(ContextCompat.getColorStateList(getActivity(),
                                R.color.selector_text_color5_));
                    }
                } else {
                    panelViewHolder.rl_unlock.setClickable(false);
                    panelViewHolder.img_unlock.setImageResource(R.drawable.icon_unlock_pressed);
                    if (getActivity() != null) {
                        panelViewHolder.tv_unlock.setTextColor(ContextCompat.getColor(getActivity(), R.color.disable_color));
                    }
                }
            } else if (viewHolder instanceof ItemViewHolder) {
                // The row just above an open panel hides its divider line; insertItemByPosition
                // rebinds all rows so this stays current.
                if (_panelPosition != -1 && (_panelPosition - 1) == position) {
                    ((ItemViewHolder) viewHolder).img_line.setVisibility(View.INVISIBLE);
                } else {
                    ((ItemViewHolder) viewHolder).img_line.setVisibility(View.VISIBLE);
                }
                ItemViewHolder itemViewHolder = (ItemViewHolder) viewHolder;
                itemViewHolder.rl_content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // Opens the panel one row below this one, or closes it if it is already
                        // there.
                        insertItemByPosition(viewHolder.getAdapterPosition() + 1);
                    }
                });

                itemViewHolder.item_mark.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        // Swipe-menu actions use the adapter position directly, because these rows
                        // hold their own notification.
                        markNotification(_datas.get(viewHolder.getAdapterPosition()));
                    }
                });

                itemViewHolder.item_delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Utils.isFastDoubleClick()) {
                            return;
                        }
                        DialogConfirm dialog = new DialogConfirm(getActivity(), R.string.confirm_delete_notification,
                                new DialogConfirm.OnYesCallbackListener() {
                                    @Override
                                    public void onYesCallBack() {
                                            dismissNotification(_datas.get(viewHolder.getAdapterPosition()));
                                        }
                                    });
                            dialog.showDialog();
                    }
                });

                itemViewHolder.tv_name.setText(_datas.get(position).getSubject());
                itemViewHolder.tv_description.setText(_datas.get(position).getAlert());
                // Device and local times are set only when a creation time is present; otherwise
                // they are cleared, as the row view may have shown another notification.
                if (_datas.get(position).getCreatedUTC() != null
                        && !_datas.get(position).getCreatedUTC().isEmpty()) {
                    itemViewHolder.tv_deviceTime.setText(_datas.get(position).getDeviceTime());
                    itemViewHolder.tv_localTime.setText(_datas.get(position).getLocalTime());
                } else {
                    itemViewHolder.tv_deviceTime.setText("");
                    itemViewHolder.tv_localTime.setText("");
                }
                // Unread rows show the read-status icon, and read rows hide it but keep its space
                // (INVISIBLE).
                if (_datas.get(position).isRead())
                {
                    itemViewHolder.img_readStatus.setVisibility(View.INVISIBLE);
                }
                else
                {
                    itemViewHolder.img_readStatus.setVisibility(View.VISIBLE);
                }

                // A nonzero priority counts as marked: the mark icon is shown and the swipe label
                // reads unmark.
                if (_datas.get(position).getPriority() != 0) {
                    itemViewHolder.img_markStatus.setVisibility(View.VISIBLE);
                    itemViewHolder.tv_mark.setText(R.string.item_swipe_menu_unmark);
                } else {
                    itemViewHolder.img_markStatus.setVisibility(View.INVISIBLE);
                    itemViewHolder.tv_mark.setText(R.string.item_swipe_menu_mark);
                }
                // GONE rather than INVISIBLE, so the local-time block takes no space when turned
                // off.
                if (_isShowLocalTime) {
                    itemViewHolder.view_localTime.setVisibility(View.VISIBLE);
                } else {
                    itemViewHolder.view_localTime.setVisibility(View.GONE);
                }
            }
        }

        /**
         * The footer is added only when there is data and another page may follow; an empty list
         * shows no footer even if isCanLoadMore is true.
         */
        @Override
        public int getItemCount() {
            if (_datas.size() > 0 && isCanLoadMore()) {
                return _datas.size() + 1;
            }
            return _datas.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Index _datas.size() exists only when getItemCount has added the footer.
            if (position == _datas.size()) {
                return VIEW_TYPE_FOOTER;
            } else {
                if (_datas.get(position).isPanel()) {
                    return VIEW_TYPE_PANEL;
                }
                return VIEW_TYPE_ITEM;
            }
        }

        /**
         * View holder for a notification row and its swipe menu with mark and delete.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView tv_name;
            TextView tv_description;
            TextView tv_localTime;
            TextView tv_deviceTime;
            RelativeLayout rl_content;
            ImageView img_line;
            ImageView img_readStatus;
            ImageView img_markStatus;
            View item_readIcon, item_mark, item_delete;
            SwipeItemLayout item_menu;
            View view_localTime;
            TextView tv_mark;

            ItemViewHolder(View view) {
                super(view);
                tv_name = view.findViewById(R.id.tv_name);
                tv_description = view.findViewById(R.id.tv_description);
                tv_localTime = view.findViewById(R.id.tv_localTime);
                tv_deviceTime = view.findViewById(R.id.tv_deviceTime);
                tv_mark = view.findViewById(R.id.tv_mark);
                img_line = view.findViewById(R.id.img_line);
                img_readStatus = view.findViewById(R.id.img_readStatus);
                img_markStatus = view.findViewById(R.id.img_markStatus);
                rl_content = view.findViewById(R.id.rl_content);
                item_readIcon = view.findViewById(R.id.fl_readStatus);
                item_menu = view.findViewById(R.id.swipe_layout);

                item_mark = view.findViewById(R.id.rl_mark);
                item_delete = view.findViewById(R.id.rl_delete);
                view_localTime = view.findViewById(R.id.ll_localTime);
            }
        }

        /**
         * View holder for the action panel; onBindViewHolder wires its detail, unlock, mark and
         * delete actions.
         */
        class PanelViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout rl_view_detail;
            RelativeLayout rl_live;
            RelativeLayout rl_clips;
            RelativeLayout rl_unlock;
            RelativeLayout rl_mark;
            RelativeLayout rl_delete;
            ImageView img_view_detail;
            ImageView img_live;
            ImageView img_clips;
            ImageView img_unlock;
            ImageView img_mark;
            ImageView img_delete;
            TextView tv_view_detail;
            TextView tv_live;
            TextView tv_clips;
            TextView tv_unlock;
            TextView tv_mark;
            TextView tv_delete;
            ProgressBar pb_live;
            ProgressBar pb_clips;

            PanelViewHolder(View view) {
                super(view);
                rl_view_detail = view.findViewById(R.id.rl_view_detail);
                rl_live = view.findViewById(R.id.rl_live);
                rl_clips = view.findViewById(R.id.rl_clips);
                rl_unlock = view.findViewById(R.id.rl_unlock);
                rl_mark = view.findViewById(R.id.rl_mark);
                rl_delete = view.findViewById(R.id.rl_delete);
                img_view_detail = view.findViewById(R.id.img_view_detail);
                img_live = view.findViewById(R.id.img_live);
                img_clips = view.findViewById(R.id.img_clips);
                img_unlock = view.findViewById(R.id.img_unlock);
                img_mark = view.findViewById(R.id.img_mark);
                img_delete = view.findViewById(R.id.img_delete);
                tv_view_detail = view.findViewById(R.id.tv_view_detail);
                tv_live = view.findViewById(R.id.tv_live);
                tv_clips = view.findViewById(R.id.tv_clips);
                tv_unlock = view.findViewById(R.id.tv_unlock);
                tv_mark = view.findViewById(R.id.tv_mark);
                tv_delete = view.findViewById(R.id.tv_delete);
                pb_live = view.findViewById(R.id.pb_live);
                pb_clips = view.findViewById(R.id.pb_clips);
            }
        }

        /**
         * The footer row has no binding; loading is started by the scroll listener, not by showing
         * this row.
         */
        class FooterViewHolder extends RecyclerView.ViewHolder {
            FooterViewHolder(View view) {
                super(view);
            }
        }

        /**
         * Sends the unlock for doorId on the thread-pool executor, passing server, port,
         * credential, device id and the door id as a string, in that order. Success and failure
         * both call updateDoorUseCountPhone with true and dismiss the dialog.
         */
        private void unlockDoor(final int doorId) {
            String server = _app.getServer();
            String port = _app.getPort();
            String credential = _app.getCredential();
            String deviceId = _app.getDeviceId_2();

            TaskUnlockDoor unlockDoor = new TaskUnlockDoor(new AsyncTaskDelegate<Void>() {
                @Override
                public void willStart(AsyncTask<?, ?, ?> task) {
                    _app.showProgressDialog(context, R.string.loading_message);
                }

                @Override
                public void onSuccess(AsyncTask<?, ?, ?> task, Void result) {
                    _app.updateDoorUseCountPhone(doorId, true);
                    _app.dismissProgressDialog();
                    _app.ToastMessage(R.string.http_success_unlock);
                }

                @Override
                public void onFailed(AsyncTask<?, ?, ?> task, Throwable error, int iFailedResId) {
                    String strError = null;
                    // A user-defined error takes its text from TaskUnlockDoor.errorString, a
                    // generic unknown error gets an unlock-specific message, and any other id is
                    // shown as its own string.
                    if (iFailedResId == R.string.http_error_user_define) {
                        strError = TaskUnlockDoor.errorString;
                    } else if (iFailedResId == R.string.http_error_unknown) {
                        strError = _app.getResources().getString(R.string.http_failed_unlock_door);
                    } else {
                        strError = _app.getResources().getString(iFailedResId);
                    }
                    _app.dismissProgressDialog();
                    _app.ToastMessage(strError);
                    _app.updateDoorUseCountPhone(doorId, true);
                }

                @Override
                public void onTokenOutOfDate() {

                }
            }, _app.getServerData(), getContext());
            unlockDoor.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, server, port, credential, deviceId, "" + doorId);
        }

        /**
         * Returns the position as the id, so ids change whenever rows shift.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }
    }

    /**
     * Sends 1 when the notification is unread and 0 when it is read, and successRequest then flips
     * the local flag. Every caller in this file calls it only for unread rows, so they send 1.
     */
    private void setNotificationReadStatus(BeanNotification notification)
    {
        int iStatus = (!notification.isRead()) ? 1 : 0;
        PushUtils.getInstance().setNotificationReadStatusCPNS(notification.getNotificationId() + "", iStatus + "");
    }

    /**
     * 标记消息
     */
    private void markNotification(BeanNotification notification) {
        // Sends 1 to mark a priority-0 notification and 0 to unmark any other; successRequest
        // applies the same toggle locally.
        int iStatus = (notification.getPriority() == 0) ? 1 : 0;
        PushUtils.getInstance().markNotificationCPNS(notification.getNotificationId() + "", iStatus + "");
    }

    /**
     * 删除一条消息
     */
    private void dismissNotification(BeanNotification notification) {
        // The id goes out with a fixed status of 1. The row leaves _datas only when the success
        // reply arrives.
        int iStatus = 1;
        PushUtils.getInstance().dismissNotificationCPNS(notification.getNotificationId() + "", iStatus + "");
    }

    /**
     * 删除所有消息
     */
    private void dismissAllNotifications() {

        // The list can change between the confirm dialog in onClick and this call, so it is
        // checked for emptiness again.
        int iPriority = 1;
        int iDescending = 3;
        if (_datas.size() == 0) {
            _app.ToastMessage(R.string.dismiss_all_no_data);
            return;
        }

        // Dismiss-all is bounded by the ids of the last and first loaded rows, so it covers only
        // what has been loaded. A panel open under the last row is passed over.
        String strServerId = _datas.get(_datas.size() - (_datas.get(_datas.size() - 1).isPanel() ? 2 : 1)).getNotificationId() + "";// 传入最后一条
        // Index 0 holds the first notification, because insertItemByPosition never places a panel
        // there.
        String strFirstId = _datas.get(0).getNotificationId() + "";// 传入第一条
        PushUtils.getInstance().dismissAllNotificationsCPNS(strServerId, strFirstId, iPriority + "", iDescending + "");
    }

    /**
     * Requests a page of history, passing lastMessageId and PAGE_SIZE as strings: -1 for a first
     * page, or the last notification's id for load-more.
     */
    public void loadData(final int iMode, long lastMessageId) {
        if(_app == null) return;
        // While a history request is running, a new one is refused and _currentLoadMode is left
        // alone, because the pending reply reads it to decide between replacing and appending.
        if (!_isCompleted) {
            _srRefresh.setRefreshing(false);
            if (iMode == FragmentNotification.MODE_LOAD_PULL_REFRESH) {
                _app.ToastMessage(R.string.loading_message);
            }
            return;
        }

        // The mode is stored before the request, because willRequest and the reply both read it.
        _currentLoadMode = iMode;
        PushUtils.getInstance().getNotificationHistoryCPNS(lastMessageId + "", PAGE_SIZE + "", "", "0", "", "3");
    }

    @Override
    public void onClick(View v) {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        switch (v.getId()) {
            case R.id.btn_text_right:
                // 删除所有消息
                {
                    // With an empty list there is nothing to dismiss, so no confirm dialog is
                    // opened.
                    if (_datas.size() == 0) {
                        _app.ToastMessage(R.string.dismiss_all_no_data);
                        return;
                    }

                    DialogConfirm dialog = new DialogConfirm(getActivity(), R.string.dismiss_all_confirm_message,
                            new DialogConfirm.OnYesCallbackListener() {
                                @Override
                                public void onYesCallBack() {
                                    dismissAllNotifications();
                                }
                            });
                    dialog.showDialog();
                }
                break;
            case R.id.btn_left:
                if (getActivity() != null) {
                    // Opens the navigation drawer held by the hosting MainActivity.
                    MainActivity mainActivity = (MainActivity) getActivity();
                    mainActivity.openDrawer();
                }
                break;
            case R.id.ll_guildSlidLeft:
                _viewGuideSlidLeft.setVisibility(View.GONE);
                // A checked box saves that the guide is no longer needed.
                SharedUtils.saveIsNeedGuideSlidLeftMenu(getActivity(), !_cbGuide.isChecked());
                break;
            case R.id.tv_title:
                sendMessage();
                break;
        }
    }

    /**
     * When shown again, this re-registers the fragment as the push callback, rereads the
     * local-time setting, reattaches the scroll listener and, if _isRefresh is set, reloads the
     * first page after 150 ms. When hidden, it detaches the listener and sets the stored
     * notification event id to -1, so a pending jump is not applied on a later load.
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden) {
            PushUtils.getInstance().setRequestPushCallback(this);
            _isShowLocalTime = _app.queryShowLocalTime();
            _listView.addOnScrollListener(onScrollListener);
            if (_isRefresh) {
                _listView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadData(MODE_LOAD, -1);
                    }
                }, 150);
            }
        } else {
            _listView.removeOnScrollListener(onScrollListener);
            SharedUtils.saveNotificationEventID(getActivity(), -1);
        }
    }

    /**
     * 加载更多滚动监听事件
     */
    private RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        // Load-more starts when the last fully visible position equals _datas.size(), which is the
        // footer's index, on a downward scroll while no history request is running. Every other
        // scroll turns off the refresh spinner.
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
            int lastCompletelyVisibleItemPosition = manager.findLastCompletelyVisibleItemPosition();
            if (lastCompletelyVisibleItemPosition == _datas.size()) {
                if(_datas.size() > 0 && dy > 0 && _adapter.isCanLoadMore() && _isCompleted) {
                    // The last notification, above the panel when that is open under it.
                    loadData(FragmentNotification.MODE_LOAD_MORE,
                            _datas.get(_datas.size() - (_datas.get(_datas.size() - 1).isPanel() ? 2 : 1)).getNotificationId());
                }else {
                    _srRefresh.setRefreshing(false);
                }
            } else {
                _srRefresh.setRefreshing(false);
            }
        }
    };

    /**
     * Sends a message request with a fixed status of 3; the progress dialog opens in willRequest
     * and closes on either reply.
     */
    private void sendMessage() {
        int iStatus = 3;
        PushUtils.getInstance().sendMessageCPNS(iStatus + "");
    }

    /**
     * Finds the row whose event id matches the stored notification event id, clears the stored id
     * and opens the panel under that row, unless a panel is already there; it also marks the load
     * finished. Example: stored event 42 matched at row 5 opens the panel at 6. If no row matches,
     * the id stays stored, and the first page is loaded again only when isMessageFBIdBack is
     * false.
     */
    public void findItem(boolean isMessageFBIdBack){
        if(SharedUtils.getNotificationEventID(getActivity()) != -1 && _datas != null && !_datas.isEmpty()) {
            for (int i = 0; i < _datas.size(); i++) {
                if(SharedUtils.getNotificationEventID(getActivity()) == _datas.get(i).getEventId()){
                    SharedUtils.saveNotificationEventID(getActivity(), -1);
                    if((i + 1) >= _datas.size() || !_datas.get(i + 1).isPanel()) {
                        insertItemByPosition(i + 1);
                    }
                    break;
                }
            }

            _isCompleted = true;
            if(SharedUtils.getNotificationEventID(getActivity()) != -1 && !isMessageFBIdBack) {
                loadData(FragmentNotification.MODE_LOAD, -1);
            }
        }
    }
}
