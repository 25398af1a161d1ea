package app.util.badge;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.Collections;
import java.util.List;

import app.badge.BadgeException;

/**
 * 뱃지 전송 중계 유틸
 */
public class BadgeBroadcaster {

    /**
     * 인텐트 수신자 목록 조회
     *
     * @param ctx 컨텍스트
     * @param intent 대상 인텐트
     * @return 수신자 목록
     */
    public static List<ResolveInfo> queryReceivers(Context ctx, Intent intent) {
        List<ResolveInfo> list = ctx.getPackageManager().queryBroadcastReceivers(intent, 0);
        // A null result becomes an empty list, so callers can test size without a null check.
        return list == null ? Collections.emptyList() : list;
    }

    /**
     * 뱃지 브로드캐스트 전송
     * Android O 이상에서는 BADGE_COUNT_UPDATE 액션을 먼저 시도하고, 실패하면 원래 인텐트로 전송
     *
     * @param ctx 컨텍스트
     * @param intent 대상 인텐트
     */
    public static void sendBadge(Context ctx, Intent intent) throws BadgeException {

        boolean sent = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A copy is used so the caller's intent keeps its own action for the fallback.
            var newIntent = new Intent(intent);
            newIntent.setAction("me.leolin.shortcutbadger.BADGE_COUNT_UPDATE");

            try {
                broadcastToReceivers(ctx, newIntent);
                // Only set when at least one receiver matched, because broadcastToReceivers throws
                // otherwise.
                sent = true;
            } catch (BadgeException ignore) {
            }

        }
        if (sent) {
            return;
        }

        // Reached on older releases or when no receiver handles the update action. This throws if
        // the original intent also has no receivers.
        broadcastToReceivers(ctx, intent);
    }

    /**
     * 리시버 대상 브로드캐스트 전송
     *
     * @param ctx 컨텍스트
     * @param intent 전송 인텐트
     */
    public static void broadcastToReceivers(Context ctx, Intent intent) throws BadgeException {
        List<ResolveInfo> receivers = queryReceivers(ctx, intent);
        // No receivers is an error rather than a silent no-op, which is what lets sendBadge detect
        // it and fall back.
        if (receivers.size() == 0) {
            throw new BadgeException("unable to resolve intent: " + intent.toString());
        }
        for (var r : receivers) {
            // Each receiver gets its own copy, so setting the package on one does not affect the
            // others.
            var newIntent = new Intent(intent);
            if (r != null) {
                // Scoping to one package makes the broadcast explicit. Android O and later
                // restrict implicit broadcasts to manifest receivers.
                newIntent.setPackage(r.activityInfo.packageName);
                ctx.sendBroadcast(newIntent);
            }
        }
    }
}
