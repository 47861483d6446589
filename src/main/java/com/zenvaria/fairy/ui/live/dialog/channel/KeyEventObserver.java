/*
 * Handles each password entry from the keypad for ChannelDialog; entries arrive as KeysEvents on
 * the bus and are delivered on the main thread. It reads and writes the dialog's package-private
 * fields directly. A matching password unlocks the current column and shows its channels from the
 * top, and a wrong one shows an error toast.
 */
package com.zenvaria.fairy.ui.live.dialog.channel;

import com.zenvaria.bll.rxevents.KeysEvent;
import com.zenvaria.support.rxbus.SubscriptionTracker;
import com.zenvaria.support.xlog.XLog;
import com.newsunshine.turbo.R;

class KeyEventObserver extends SubscriptionTracker<KeysEvent>.TrackingSubscriber<KeysEvent> {
    final ChannelDialog channelDialog;

    KeyEventObserver(ChannelDialog channelDialog, SubscriptionTracker<KeysEvent> subscriptionTracker) {
        // Inner-class super call that binds this subscriber to the given tracker instance.
        subscriptionTracker.super();
        this.channelDialog = channelDialog;
    }

    @Override
    public void onValue(KeysEvent keysEvent) {
        //解锁成功后
        String keys = keysEvent.getKeys();
        // Set on every entry, matching or not. The dialog later passes this flag to onChannelPlay.
        channelDialog.favoriteRequested = true;
        XLog.info("dev", "NumberBoardDialog :" + channelDialog.currentColumn.getPassword() + ", keys:" + keys);
        // currentColumn is set in onColumnSelected before the board opens. A match unlocks the
        // column and loads its channels from the top.
        if (channelDialog.currentColumn.getPassword().equals(keys)) {
            channelDialog.currentColumn.setSelect(true);
            for (int i = 0; channelDialog.channelList.size() > i; i++) {
                if (channelDialog.channelList.get(i).getId() == channelDialog.columnCode) {
                    channelDialog.selectedChannel = channelDialog.channelList.get(i).getTreeList().isEmpty() ? null : channelDialog.channelList.get(i).getTreeList().get(0);
                    XLog.info("dev", "hannelSeizeAdapter.setList  222222");
                    channelDialog.channelAdapter.setItems(channelDialog.channelList.get(i).getTreeList());
                    ChannelDialog.scrollToPosition(channelDialog.secondRecycler, 0);
                    channelDialog.channelAdapter.notifyDataChanged();
                    break;
                }
            }
        } else {
            channelDialog.showToast(channelDialog.getContext().getString(R.string.err_211202));
        }
    }
}
