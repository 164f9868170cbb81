package site.selsania.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import site.selsania.app.compose.YqApi;
import site.selsania.app.compose.YqComposeActivity;
import site.selsania.app.compose.YqRepo;
import site.selsania.app.compose.YqSession;
import site.selsania.app.compose.YqThreadItem;

/**
 * 60s 消息轮询服务：有登录会话时读私信未读总数，大于 0 且有变化就弹新消息提醒；
 * 无会话时等下一轮。登录后由 YqPushService 停掉，改由实时推送接管。
 */
public final class MsgPollService extends Service {

    private static final String TAG = "MsgPoll";
    static final long PERIOD_MS = 60_000L;
    private static final String CH_MSG = "yq_messages";
    private static final int NOTI_MSG_ID = 3002;

    private final Handler ui = new Handler(Looper.getMainLooper());
    /** 上一轮读到的未读总数（-1 = 尚未读过）。 */
    private int lastTotal = -1;

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            poll();
            ui.postDelayed(this, PERIOD_MS);
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        YqSession.INSTANCE.init(this);
        ui.post(tick);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return START_STICKY; }

    @Override
    public void onDestroy() {
        ui.removeCallbacks(tick);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /** 一轮：无会话跳过；有会话则后台读会话列表，主线程判定是否提醒。 */
    void poll() {
        if (YqApi.INSTANCE.getToken().isEmpty()) return;
        YqApi.INSTANCE.io(() -> unread(YqRepo.INSTANCE.threads()), new YqApi.Cb<Integer>() {
            @Override public void ok(Integer total) {
                if (total > 0 && total != lastTotal) notifyNew(total);
                lastTotal = total;
            }
            @Override public void err(Throwable e) { Log.w(TAG, "轮询私信失败", e); }
        });
    }

    private static int unread(List<YqThreadItem> threads) {
        int sum = 0;
        for (YqThreadItem t : threads) sum += t.getUnread();
        return sum;
    }

    /** 新消息提醒（渠道 yq_messages），点开直达消息页 yiyu://msg。 */
    private void notifyNew(int total) {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            nm.createNotificationChannel(new NotificationChannel(CH_MSG, "新消息提醒", NotificationManager.IMPORTANCE_DEFAULT));
            b = new Notification.Builder(this, CH_MSG);
        } else {
            b = new Notification.Builder(this);
        }
        Intent open = new Intent(this, YqComposeActivity.class)
                .setData(Uri.parse("yiyu://msg"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        b.setContentTitle("新消息")
                .setContentText("你有 " + total + " 条未读消息，点开查看")
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentIntent(PendingIntent.getActivity(this, 11, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setAutoCancel(true);
        nm.notify(NOTI_MSG_ID, b.build());
    }
}
