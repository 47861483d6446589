/*
 * Shows the account screen. On create it draws the expiry date and days-left lines from the
 * days/checkTime pair, rebuilds the role badges and starts an asynchronous sub-device request,
 * then fills two info columns through DialogUtils. The action buttons open the shared account
 * dialog in renew mode 0 or password mode 1, or AccountDialog2 for sub-accounts, and each receives
 * expireMillis. A successful renewal comes back through onAccountLoaded, which updates the
 * instance fields, the static cache and the views, then notifies any ExpireCallback. The static
 * cachedDays/cachedStart pair lets the one-argument constructor reopen with the last known values,
 * and dismissed stops late asynchronous callbacks from touching views.
 */
package com.zenvaria.fairy.ui.dialog;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvaria.bll.application.info.DeviceInfo;
import com.zenvaria.dal.http.response.DeviceListResponse;
import com.zenvaria.dal.http.response.VipInfoResponse;
import com.zenvaria.dal.http.webapi.ServerUrls;
import com.zenvaria.dal.prefs.AuthRole;
import com.zenvaria.dal.prefs.SpUtils;
import com.zenvaria.fairy.ui.account.AccountDialog2;
import com.zenvaria.fairy.ui.account.AccountRequests;
import com.zenvaria.fairy.ui.account.PasswordSetMarker;
import com.zenvaria.fairy.ui.base.BaseDialog;
import com.zenvaria.fairy.ui.setting.NetworkDialogs;
import com.zenvaria.fairy.ui.widget.ImageViewUtils;
import com.zenvaria.fairy.util.DeviceIdUtils;
import com.zenvaria.fairy.util.DiagnosticInfoProvider;
import com.newsunshine.turbo.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 账户与服务信息对话框。<p>
 * 顶部显示到期日期与剩余天数，下方两列信息表（账号标识 / 设备环境），并提供「续期」「子账号」「修改密码」入口。
 * <p>
 * 剩余天数与换算起点保存在进程内静态缓存中（{@link #cacheAccount}），以便再次打开本页时直接显示。
 */
public class AccountDialog extends BaseDialog implements View.OnClickListener, View.OnFocusChangeListener {

	/** 进程内缓存的剩余天数（{@code <0} 表示尚未查询过）。 */
	private static long cachedDays = -1;
	/** {@link #cachedDays} 换算到期日的起点时间戳；随 {@link #cachedDays} 一并更新。 */
	private static long cachedStart = 0;

	/**
	 * Gets focus at the end of onCreate and again on every show.
	 */
	private TextView okButton;
	private TextView expireText;
	private TextView daysLeftText;
	/** 账号身份 badge 行（主账号/子账号）+ 子账号用量 badge（异步刷新）。 */
	private LinearLayout badgesLayout;
	/**
	 * Created hidden in refreshBadges and made visible only once the device list arrives; each
	 * refresh replaces it with a new view.
	 */
	private TextView subCountText;

	/** 到期日毫秒值（0 表示未知）；打开「续期」「子账号」等入口时传递。 */
	private long expireMillis;
	/** 剩余天数（{@code <0} 表示未知）。 */
	private long days;
	/** {@link #days} 对应的起点时间戳；用于换算到期日。 */
	private long checkTime;

	/** 「子账号」入口的回调，打开子账号对话框时传入。 */
	private Runnable subscribeAction;
	/**
	 * Optional listener that receives the new day count after a renewal; any exception it throws
	 * is swallowed so the dialog keeps going.
	 */
	private ExpireCallback expireListener;
	/** 对话框已关闭标志：异步刷新（设备数等）回调里检查，避免对已 dismiss 的 View 操作。 */
	private boolean dismissed;

	@Override
	public void dismiss() {
		// The flag is set before super.dismiss, so a device-list callback that arrives during or
		// after dismissal sees it and leaves the views alone.
		dismissed = true;
		super.dismiss();
	}

	/** 剩余天数变化回调。 */
	public interface ExpireCallback {
		void onDaysLeft(long days);
	}

	/** 使用进程内缓存的剩余天数 / 起点时间构造。 */
	public AccountDialog(Context context) {
		// Until cacheAccount is first called this passes -1 and 0, so the expiry lines start
		// hidden and checkTime falls back to the current time.
		this(context, cachedDays, cachedStart);
	}

	/**
	 * @param days      若已知剩余天数可在构造时传入 {@code >=0}，用于立即渲染；传 {@code -1} 表示未知。
	 * @param checkedAt 起点时间戳（毫秒）；传 {@code <=0} 则用 {@link System#currentTimeMillis()}。
	 */
	public AccountDialog(Context context, long days, long checkedAt) {
		super(context);
		this.days = days;
		// A non-positive start is replaced by now, so updateExpireViews always has a real base
		// time to add days to.
		this.checkTime = checkedAt > 0 ? checkedAt : System.currentTimeMillis();
	}

	/** 设置「子账号」入口回调。 */
	public AccountDialog setSubscribeAction(Runnable action) {
		this.subscribeAction = action;
		return this;
	}

	/** 续期成功后写入新值（同时更新本实例字段与进程缓存）。 */
	private void onAccountLoaded(VipInfoResponse.VipInfo info) {
		long now = System.currentTimeMillis();
		// The server day count is taken as counting from this moment, so checkTime is reset to now
		// and both values go into the static cache for the next instance.
		days = info.getDayCount();
		checkTime = now;
		cacheAccount(days, now);
		if (!dismissed) {
			// Recomputes the date from checkTime plus days first; a server expiry, when present,
			// then overwrites both the text and expireMillis.
			updateExpireViews();
			// 服务器返回到期时间时优先显示它，也用于按钮回传
			if (info.getExpireTime() > 0 && expireText != null) {
				expireMillis = info.getExpireTime();
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
				expireText.setText(getContext().getString(R.string.account_expire_date, fmt.format(new Date(expireMillis))));
			}
		}
		if (expireListener != null) {
			// Listener failures are caught and ignored so they cannot break the renewal flow.
			try {
				expireListener.onDaysLeft(days);
			} catch (Throwable ignored) {
			}
		}
	}

	/** 创建一个身份 badge（圆角药丸）；{@code highlight} 为 true 时用主色强调（如主账号标签）。 */
	private TextView createBadge(String text, boolean highlight) {
		TextView badge = new TextView(getContext());
		badge.setText(text);
		badge.setTextSize(TypedValue.COMPLEX_UNIT_PX, ImageViewUtils.dpToPx(26));
		badge.setTypeface(Typeface.DEFAULT_BOLD);
		// Highlighted badges use the surface colour for text on an accent fill; the others use
		// translucent white on a faint white fill.
		badge.setTextColor(highlight ? ImageViewUtils.colorSurfaceHigh : 0xd9ffffff);
		badge.setBackgroundDrawable(ImageViewUtils.createRoundedBackground(
				highlight ? ImageViewUtils.colorAccent : 0x33ffffff, 30));
		badge.setPadding(ImageViewUtils.dpToPx(22), ImageViewUtils.dpToPx(6),
				ImageViewUtils.dpToPx(22), ImageViewUtils.dpToPx(6));
		return badge;
	}

	/** 按当前身份重建 badge 行：主/子账号标签（启动即显）+ 子账号用量 badge（异步拉取后显示）。 */
	private void refreshBadges() {
		if (badgesLayout == null) {
			return;
		}
		Context ctx = getContext();
		boolean isSub = AuthRole.isSubAccount();
		// Clearing first keeps repeated calls from stacking duplicate badges.
		badgesLayout.removeAllViews();
		badgesLayout.addView(createBadge(ctx.getString(isSub ? R.string.acct_role_sub : R.string.acct_role_main), true));

		// 子账号用量：同步只加一个隐藏占位，设备列表返回后再设文字，避免空文本 badge 闪一下。
		subCountText = createBadge("", false);
		subCountText.setVisibility(View.GONE);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
		lp.leftMargin = ImageViewUtils.dpToPx(16);
		badgesLayout.addView(subCountText, lp);

		AccountRequests.subDevices(new AccountRequests.ResultCallback<DeviceListResponse.DeviceListData>() {
			@Override
			public void onResult(DeviceListResponse.DeviceListData data, String error) {
				// The result is dropped if the dialog is gone, no data came back, or the badge was
				// never built.
				if (dismissed || data == null || subCountText == null) {
					return;
				}
				// A positive server count wins, otherwise the list length is used, and max is
				// raised to at least the count. For example, count 0 with 3 listed and max 2 shows
				// 3 of 3.
				int count = data.getCount() > 0 ? data.getCount() : data.getList().size();
				int max = Math.max(data.getMax(), count);
				subCountText.setText(getContext().getString(R.string.acct_info_sub_count, count, max));
				subCountText.setVisibility(View.VISIBLE);
			}
		});
	}

	/** 写入进程内账号缓存。 */
	public static void cacheAccount(long days, long checkedAt) {
		cachedDays = days;
		cachedStart = checkedAt;
	}

	/** 按当前 {@link #days}/{@link #checkTime} 刷新「到期日期」「剩余天数」双行显示。 */
	private void updateExpireViews() {
		Context ctx = getContext();
		if (days < 0) { // 天数未知：隐藏双行，到期日置 0
			expireMillis = 0;
			expireText.setVisibility(View.GONE);
			daysLeftText.setVisibility(View.GONE);
			return;
		}
		// 本地重算到期日 = 起点时间 + 剩余天数
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(checkTime);
		// Calendar days are added, so checkTime plus 30 gives the same time of day 30 days later.
		cal.add(Calendar.DAY_OF_YEAR, (int) days);
		expireMillis = cal.getTimeInMillis(); // 同步写入，保证按钮点击时可用
		String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(cal.getTime());
		expireText.setVisibility(View.VISIBLE);
		daysLeftText.setVisibility(View.VISIBLE);
		expireText.setText(ctx.getString(R.string.account_expire_date, dateStr));
		// Only zero reaches this branch, because negatives returned above; it shows the
		// expire-today text in the accent colour.
		if (days <= 0) {
			daysLeftText.setText(R.string.account_expire_today);
			daysLeftText.setTextColor(ImageViewUtils.colorAccent);
		} else {
			daysLeftText.setText(ctx.getString(R.string.account_days_left, days));
			daysLeftText.setTextColor(0x99ffffff);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.dialog_account_renew_ftv) {
			// 「续期」（模式 0）与「修改密码」（模式 1）共用同一账号对话框；
			// 续期结果回调同步本页显示并刷新进程缓存
			com.zenvaria.fairy.ui.account.AccountDialog.show2(getContext(), 0,
					days, expireMillis, new com.zenvaria.fairy.ui.account.AccountDialog.AccountCallback() {
						@Override
						public void onRenewed(VipInfoResponse.VipInfo info) {
							onAccountLoaded(info); // 新到期 + 写进程缓存 → 回到本页即正确
						}
					});
		} else if (id == R.id.dialog_account_sub_ftv) {
			// The sub-account dialog gets the current expiry and the subscribe callback, which is
			// null unless setSubscribeAction was called.
			com.zenvaria.fairy.ui.account.AccountDialog2.openDialog(getContext(), expireMillis, subscribeAction);
		} else if (id == R.id.dialog_account_pwd_ftv) {
			// Password mode passes no callback, so nothing on this page changes afterwards.
			com.zenvaria.fairy.ui.account.AccountDialog.show2(getContext(), 1,
					days, expireMillis, null);
		} else {
			// Any other clicked view, such as the OK button or the root backdrop, closes the
			// dialog.
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.dialog_account);
		super.onCreate(savedInstanceState);
		if (getWindow() != null) {
			// A zero dim amount leaves the screen behind fully visible.
			getWindow().setDimAmount(0f);
		}
		Context ctx = getContext();

		expireText = (TextView) findViewById(R.id.dialog_account_expire_tv);
		daysLeftText = (TextView) findViewById(R.id.dialog_account_days_tv);
		okButton = (TextView) findViewById(R.id.dialog_account_ok_ftv);
		badgesLayout = (LinearLayout) findViewById(R.id.dialog_account_badges);

		// Both run before the info table is built; updateExpireViews needs the expire and days
		// views looked up just above.
		updateExpireViews();
		refreshBadges();

		// 账号信息表（见 {@link DialogUtils#addInfoRow}）：左列账号标识（激活码 / MAC / 设备 ID / 版本）、
		// 右列环境（型号 / 系统 / 网络 / 服务线路）；到期由上方双行文字展示，故表内不再重复。
		LinearLayout infoLeft = (LinearLayout) findViewById(R.id.dialog_account_info_left);
		LinearLayout infoRight = (LinearLayout) findViewById(R.id.dialog_account_info_right);
		DialogUtils.styleContainer(infoLeft);
		DialogUtils.styleContainer(infoRight);
		// —— 左列：账号标识（子账号追加标记）——
		DialogUtils.addInfoRow(infoLeft, ctx.getString(R.string.account_label_code),
				SpUtils.getInstance().getStringOr("accessToken", "")
						+ (AuthRole.isSubAccount() ? " " + ctx.getString(R.string.auth_role_sub_tag) : ""));
		DialogUtils.addInfoRow(infoLeft, ctx.getString(R.string.account_label_mac),
				DeviceIdUtils.getStoredAuthMac(ctx));
		DialogUtils.addInfoRow(infoLeft, ctx.getString(R.string.diag_id_label),
				DiagnosticInfoProvider.computeDeviceHash(ctx));
		DialogUtils.addInfoRow(infoLeft, ctx.getString(R.string.account_label_version),
				DeviceInfo.getInstance().getVersionName() + " (b40)");
		// —— 右列：设备环境——
		DialogUtils.addInfoRow(infoRight, ctx.getString(R.string.about2_model), AboutDialog.getDeviceName());
		DialogUtils.addInfoRow(infoRight, ctx.getString(R.string.about2_system), "Android " + android.os.Build.VERSION.RELEASE);
		DialogUtils.addInfoRow(infoRight, ctx.getString(R.string.about2_network), AboutDialog.getNetworkLabel(ctx));
		// 服务线路：自定义服务器优先展示，否则取当前内置线路名
		String lineText;
		if (ServerUrls.hasCustomServer()) {
			String[] parsed = ServerUrls.parseServerUrl(ServerUrls.getCustomServerBase());
			// Joins the second element of the parsed server URL with the third, adding the colon
			// only when the third is not empty.
			lineText = parsed[1] + (parsed[2].isEmpty() ? "" : ":" + parsed[2]);
		} else {
			lineText = NetworkDialogs.currentNodeLabel(ctx);
		}
		DialogUtils.addInfoRow(infoRight, ctx.getString(R.string.about2_line), lineText);
		// 设置过密码时额外追加一行
		if (PasswordSetMarker.isMarkerSet()) {
			DialogUtils.addInfoRow(infoRight, ctx.getString(R.string.acct_info_pwd),
					ctx.getString(R.string.acct_info_pwd_set));
		}

		okButton.setOnClickListener(this);
		okButton.setOnFocusChangeListener(this);
		// The action buttons are looked up one by one, and a layout that lacks one simply leaves
		// it unwired.
		int[] actionIds = {R.id.dialog_account_renew_ftv, R.id.dialog_account_sub_ftv, R.id.dialog_account_pwd_ftv};
		for (int aid : actionIds) {
			View b = findViewById(aid);
			if (b != null) {
				b.setOnClickListener(this);
				b.setOnFocusChangeListener(this);
			}
		}
		View root = findViewById(R.id.dialog_account_root);
		if (root != null) {
			// Clicks on the root have no matching id, so they fall to onClick's last branch and
			// close the dialog.
			root.setOnClickListener(this);
		}

		// 卡片入场动画（见 DialogUtils.fadeScaleIn）
		DialogUtils.fadeScaleIn(findViewById(R.id.dialog_account_card));
		okButton.requestFocus();
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// 焦点放大：focus 时 1.06 倍放大，移走时复原
		v.animate().scaleX(hasFocus ? 1.06f : 1f).scaleY(hasFocus ? 1.06f : 1f).setDuration(120).start();
	}

	@Override
	public void show() {
		dismissed = false;
		super.show();
		// onCreate runs only once per dialog but show may be called again, so focus is requested
		// on every show.
		if (okButton != null) {
			okButton.requestFocus();
		}
	}

	/** 设置剩余天数变化回调（链式调用）。 */
	public AccountDialog setExpireListener(ExpireCallback listener) {
		this.expireListener = listener;
		return this;
	}
}
