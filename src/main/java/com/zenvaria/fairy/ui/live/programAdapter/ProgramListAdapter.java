package com.zenvaria.fairy.ui.live.programAdapter;

import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenvaria.dal.entity.PreviewEntity;
import com.zenvaria.fairy.control.view.seizerecyclerview.BaseRecyclerAdapter;
import com.zenvaria.fairy.control.view.seizerecyclerview.BindInfo;
import com.zenvaria.fairy.control.view.seizerecyclerview.ItemViewHolder;
import com.zenvaria.fairy.ui.live.LiveDrawables;
import com.zenvaria.fairy.ui.live.LiveScheduleKt;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;

/**
 * 频道列表第三栏的节目单：每个节目一行“时间  节目名”，正在播出的一行用强调色加粗。行在代码里创建。
 */
public class ProgramListAdapter extends BaseRecyclerAdapter<PreviewEntity> {

    private LiveScheduleKt.ProgramTimeline current;

    public LiveScheduleKt.ProgramTimeline getCurrent() {
        return current;
    }

    /** The caller notifies. */
    public void setCurrent(LiveScheduleKt.ProgramTimeline timeline) {
        current = timeline;
        setItems(timeline == null ? null : timeline.programs);
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView row = new TextView(parent.getContext());
        row.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(26));
        row.setSingleLine(true);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setPadding(ImageViewUtils.dpToPx(20), 0, ImageViewUtils.dpToPx(20), 0);
        row.setFocusable(true);
        row.setBackgroundDrawable(LiveDrawables.createFocusInsetDrawable(16, 4));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ImageViewUtils.dpToPx(72)));
        return new ItemViewHolder(row) {
            @Override
            public void onBindViewHolder(ItemViewHolder holder, BindInfo info) {
                int index = info.getPosition();
                boolean onAir = current != null && index == current.currentIndex;
                TextView text = (TextView) holder.itemView;
                text.setText(current == null ? "" : current.labels[index] + "  " + current.labelAt(index));
                text.setTextColor(LiveDrawables.createColorStateList(onAir ? LiveDrawables.ACCENT_COLOR : 0xCCFFFFFF));
                text.getPaint().setFakeBoldText(onAir);
            }
        };
    }
}
