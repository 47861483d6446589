/*
 * Deferred redraw that ChannelViewHolder posts while RecyclerView is computing layout: run()
 * notifies the previously selected row, then the holder's current row.
 */
package com.zenvaria.fairy.ui.live.channelAdapter;

class ChannelClickTask implements Runnable {

    final ChannelViewHolder owner;

    final int previousIndex;

    ChannelClickTask(ChannelViewHolder owner, int previousIndex) {

        this.owner = owner;

        this.previousIndex = previousIndex;

    }

    @Override

    public void run() {

        owner.adapter.notifyItemChanged(previousIndex);

        owner.adapter.notifyItemChanged(owner.getBindInfo().getPosition());

    }

}
