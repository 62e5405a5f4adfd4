/*
 * Builds the whole settings screen in code as a scrolling column of rounded cards and keeps
 * TripService running. Each control writes its choice to the "bydtrip" preferences as soon as it
 * changes. After saving, check boxes resend a plain start intent, the position reset stops and
 * restarts the service, and the baseline button sends a RESET intent with optional odo and con
 * extras. Chip taps only save and restyle. card, hrow and wf lay out the sections, and chipView
 * and styleChip draw the selectable chips.
 */
package com.welbenix.bydautotrip;

import static android.view.ViewGroup.LayoutParams.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    /**
     * Opened in onCreate before any section is built, because check, chipGrid and chipGridInt read
     * their initial state from it.
     */
    private SharedPreferences sp;

    // ── 테마 ──
    private static final int BG     = 0xFF10151A;
    /**
     * Opaque ARGB colors: ACCENT marks card titles and primary buttons, and CHIP_ON, the
     * selected-chip fill, is the same color.
     */
    private static final int CARD   = 0xFF1A2129;
    private static final int ACCENT = 0xFF2ECC8F;
    private static final int TXT    = 0xFFE8EDF2;
    private static final int SUB    = 0xFF8A97A3;
    private static final int CHIP   = 0xFF232C36;
    private static final int CHIP_ON= 0xFF2ECC8F;

    @Override
    protected void onCreate(Bundle s) {
        super.onCreate(s);
        sp = getSharedPreferences("bydtrip", MODE_PRIVATE);

        ScrollView sv = new ScrollView(this);
        sv.setBackgroundColor(BG);
        LinearLayout r = new LinearLayout(this);
        r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(dp(20), dp(18), dp(20), dp(24));
        sv.addView(r);

        // 헤더
        LinearLayout head = new LinearLayout(this);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(dp(4), 0, dp(4), dp(14));
        TextView title = new TextView(this);
        title.setText("🔋  자동전비");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 26);
        title.setTextColor(TXT);
        head.addView(title);
        TextView sub = new TextView(this);
        sub.setText("계기판에 없는 완충 후 · 이번 주행 전비를 화면에 띄웁니다");
        sub.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        sub.setTextColor(SUB);
        sub.setPadding(0, dp(4), 0, 0);
        head.addView(sub);
        r.addView(head);

        // ── 시작 (플로팅 표시) ──
        LinearLayout cStart = card(r, "시작", "권한을 허용한 뒤 표시를 시작하면, 이후 시동을 켤 때마다 자동으로 뜹니다");
        LinearLayout rowAuth = hrow(cStart);
        rowAuth.addView(actionBtn("다른 앱 위에 표시 허용", v -> {
            // The settings page opens only when overlay permission is missing; if launching it
            // throws, the error is ignored and the hint toast still appears.
            if (!Settings.canDrawOverlays(this)) {
                try { startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + getPackageName()))); }
                catch (Throwable e) {}
                toast("허용 후 돌아와 '표시 시작'을 누르세요");
            } else toast("이미 허용되어 있습니다");
        }, false), wf());
        rowAuth.addView(actionBtn("표시 시작", v -> { startTrip(null); toast("전비 표시를 시작했습니다"); }, true), wf());

        // ── 표시 항목 ──
        LinearLayout cItems = card(r, "표시 항목", "완충 후는 100% 충전을 한 번 해야 기준이 잡히고, 이번 주행은 차가 움직이기 시작하면 표시됩니다");
        LinearLayout rowItems = hrow(cItems);
        // Each check box reads its key with the default given here, so an unset show_full shows
        // checked and an unset show_trip unchecked.
        rowItems.addView(check("show_full", "완충 후", true), wf());
        rowItems.addView(check("show_trip", "이번 주행", false), wf());

        // ── 테마 (색 칩) ──
        LinearLayout cTheme = card(r, "색상", "화면 배경에 맞춰 고르세요 · 투명은 배경 없이 글자만");
        // With 7 options and 4 per row this makes a row of 4 and a row of 3 padded with one empty
        // cell; an unset ov_theme selects dark.
        chipGrid(cTheme, "ov_theme", new String[][]{
                {"dark","검정/흰"},{"light","흰/검정"},{"green","검정/초록"},{"amber","검정/주황"},
                {"cyan","검정/하늘"},{"clear","투명/흰"},{"clearb","투명/검정"}
        }, "dark", 4);

        // ── 크기 (칩) ──
        LinearLayout cSize = card(r, "글자 크기", "헤더나 숏컷바 옆이면 작게, 멀리서 보려면 크게");
        // Five options at 5 per row fill one row exactly; the labels must parse as ints because
        // chipGridInt stores them with putInt, and an unset ov_size selects 14.
        chipGridInt(cSize, "ov_size", new String[][]{{"12","12"},{"14","14"},{"17","17"},{"21","21"},{"26","26"}}, 14, 5);

        // ── 표시 방법(2행/이름/단위) ──
        LinearLayout cFmt = card(r, "표시 방법", "두 항목을 함께 켰을 때의 배치와 전비 단위");
        LinearLayout rowFmt = hrow(cFmt);
        rowFmt.addView(check("ov_twoline", "두 줄", false), wf());
        rowFmt.addView(check("ov_label", "이름표", true), wf());
        rowFmt.addView(check("ov_per100", "kWh/100km", false), wf());

        // ── 위치 ──
        LinearLayout cPos = card(r, "위치", "이 설정 화면에서는 오버레이가 뒤에 가려집니다 — 홈(런처)으로 나간 뒤 손가락으로 끌어 옮기세요\n⚠ 맨 위(시계)나 맨 아래(숏컷바)에 놓으면 그 자리에선 다시 잡을 수 없습니다. 그때는 아래 '위치 초기화'로 되돌리세요");
        LinearLayout rowPos = hrow(cPos);
        rowPos.addView(actionBtn("위치 초기화 (중앙 상단으로)", v -> {
            // The keys are removed before the restart, so when the service starts again ov_x and
            // ov_y are no longer in the preferences.
            resetPos(); restartTrip();
            toast("중앙 상단으로 되돌렸습니다");
        }, false), wf());

        // ── 완충 기준 직접 입력(선택) ──
        LinearLayout cBase = card(r, "완충 기준 맞추기", "이미 지나간 완충 시점부터 다시 계산하려면 그때의 총주행거리(km)와 누적 전력(kWh)을 입력하세요\n비워두면 지금 시점을 기준으로 잡습니다");
        EditText inOdo = new EditText(this); inOdo.setHint("완충 시 총주행거리 (예: 2263)");
        inOdo.setTextColor(TXT); inOdo.setHintTextColor(SUB); inOdo.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inOdo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); cBase.addView(inOdo);
        EditText inCon = new EditText(this); inCon.setHint("완충 시 누적 전력 (예: 392.3)");
        inCon.setTextColor(TXT); inCon.setHintTextColor(SUB); inCon.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        inCon.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13); cBase.addView(inCon);
        LinearLayout rowBase = hrow(cBase);
        rowBase.addView(actionBtn("이 값으로 기준 설정", v -> {
            // A RESET intent is always sent; odo and con extras are attached only when both fields
            // are non-empty.
            Intent ri = new Intent(this, TripService.class).setAction("RESET");
            try {
                String so = inOdo.getText().toString().trim();
                String sc = inCon.getText().toString().trim();
                if (!so.isEmpty() && !sc.isEmpty()) {
                    // Each value is parsed right before its putExtra, so if odo parses but con
                    // throws, only odo is attached and the exception is swallowed.
                    ri.putExtra("odo", Double.parseDouble(so));
                    ri.putExtra("con", Double.parseDouble(sc));
                }
            } catch (Throwable ignore) {}
            if (Build.VERSION.SDK_INT >= 26) startForegroundService(ri); else startService(ri);
            toast("기준을 설정했습니다");
        }, true), wf());

        // ── 업데이트 ──
        LinearLayout cUpd = card(r, "업데이트", "새 버전이 있으면 시동 켤 때 알림만 뜹니다 · 설치는 아래 버튼으로");
        LinearLayout rowUpd = hrow(cUpd);
        // The callback posts its toast through runOnUiThread, so it is shown on the main thread;
        // the avail flag is not used here.
        rowUpd.addView(actionBtn("업데이트 확인", v ->
                Updater.checkAsync(MainActivity.this, (msg, avail) -> runOnUiThread(() -> toast(msg)), false), false), wf());

        // ── 정책 고지 + 버전 (맨 아래) ──
        String ver = "?";
        try { ver = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Throwable ignore) {}
        TextView pol = new TextView(this);
        pol.setText("주행 중 1초 · 주차 중 30초마다 값을 읽습니다   |   차량을 조작하지 않고 값만 읽습니다\n버전 " + ver);
        pol.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        pol.setTextColor(0xFF5C6873);
        pol.setPadding(dp(4), dp(16), dp(4), 0);
        pol.setLineSpacing(dp(3), 1);
        r.addView(pol);

        setContentView(sv);

        // Each creation of the activity sends a start intent, and a failure is logged instead of
        // closing the screen.
        try { startTrip(null); } catch (Throwable e) { Log.w("MainActivity", "서비스 시작 실패", e); }
    }

    /* ── 시작/재시작/위치 ── */
    private void startTrip(String action) {
        Intent i = new Intent(this, TripService.class);
        if (action != null) i.setAction(action);
        if (Build.VERSION.SDK_INT >= 26) startForegroundService(i); else startService(i);
    }
    private void restartTrip() {
        stopService(new Intent(this, TripService.class));
        startTrip(null);
    }
    private void resetPos() {
        sp.edit().remove("ov_x").remove("ov_y").apply();
    }
    private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

    /* ── 빌더 ── */
    private int dp(int v) { return (int)(v * getResources().getDisplayMetrics().density); }

    /**
     * Appends the card to parent with 8dp top and bottom margins and returns it so callers can add
     * rows under the title; a null sub omits the subtitle line.
     */
    private LinearLayout card(LinearLayout parent, String t, String sub) {
        LinearLayout c = new LinearLayout(this);
        c.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(CARD); bg.setCornerRadius(dp(14));
        c.setBackground(bg);
        c.setPadding(dp(16), dp(14), dp(16), dp(14));
        TextView tv = new TextView(this);
        tv.setText(t); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setTextColor(ACCENT); c.addView(tv);
        if (sub != null) {
            TextView subTv = new TextView(this);
            subTv.setText(sub); subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
            subTv.setTextColor(SUB);
            subTv.setPadding(0, dp(3), 0, dp(10));
            subTv.setLineSpacing(dp(3), 1);
            c.addView(subTv);
        }
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        lp.setMargins(0, dp(8), 0, dp(8));
        parent.addView(c, lp);
        return c;
    }

    /**
     * Full-width horizontal row, vertically centered, appended to parent and returned so children
     * can be added with wf.
     */
    private LinearLayout hrow(LinearLayout parent) {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        h.setGravity(Gravity.CENTER_VERTICAL);
        parent.addView(h, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        return h;
    }
    /**
     * Zero width with weight 1 gives every child in a row an equal share; each call builds a new
     * params object.
     */
    private LinearLayout.LayoutParams wf() {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f);
        lp.setMargins(dp(3), dp(2), dp(3), dp(2));
        return lp;
    }

    /**
     * When primary is true, the button gets the accent fill with dark text.
     */
    private TextView actionBtn(String label, View.OnClickListener cl, boolean primary) {
        TextView b = new TextView(this);
        b.setText(label); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        b.setTextColor(primary ? 0xFF08131A : TXT);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(10), dp(12), dp(10), dp(12));
        GradientDrawable g = new GradientDrawable();
        g.setColor(primary ? ACCENT : CHIP); g.setCornerRadius(dp(10));
        b.setBackground(g);
        b.setOnClickListener(cl);
        return b;
    }

    /** 라벨 여러 개를 가로 N개씩 자동 감싸서 배치 (값 = option[0]) */
    private void chipGrid(LinearLayout card, String key, String[][] opts, String def, int perRow) {
        // Holds every chip in this group and is complete before any click can occur, so listeners
        // use it to clear the others.
        final List<TextView> views = new ArrayList<TextView>();
        LinearLayout row = hrow(card);
        for (int i = 0; i < opts.length; i++) {
            if (i > 0 && i % perRow == 0) row = hrow(card);
            final String value = opts[i][0];
            // The stored value, or def when unset, decides which chip is drawn selected; if it
            // matches no option, none is.
            boolean sel = value.equals(sp.getString(key, def));
            final TextView b = chipView(opts[i][1], sel);
            b.setOnClickListener(v -> {
                sp.edit().putString(key, value).apply();
                // All chips are cleared before the tapped one is marked, so exactly one looks
                // selected after a tap.
                for (TextView x : views) styleChip(x, false);
                styleChip(b, true);
                toast("적용 중…");
            });
            views.add(b);
            row.addView(b, wf());
        }
        int rem = opts.length % perRow;
        // Empty cells with the same weight keep chips in the last row as wide as those in full
        // rows: 7 options at 4 per row give rem 3 and one filler.
        if (rem != 0) for (int i = 0; i < perRow - rem; i++) row.addView(new TextView(this), wf()); // 빈칸 채움
    }

    /** 숫자 칩 (값 = option[0] int) */
    private void chipGridInt(LinearLayout card, String key, String[][] opts, int def, int perRow) {
        final List<TextView> views = new ArrayList<TextView>();
        LinearLayout row = hrow(card);
        for (int i = 0; i < opts.length; i++) {
            // Rows wrap as in chipGrid, but a partly filled last row gets no filler cells, so its
            // chips stretch wider.
            if (i > 0 && i % perRow == 0) row = hrow(card);
            // A non-numeric label throws NumberFormatException here while onCreate is building the
            // screen.
            final int value = Integer.parseInt(opts[i][0]);
            boolean sel = (value == sp.getInt(key, def));
            final TextView b = chipView(opts[i][1], sel);
            b.setOnClickListener(v -> {
                sp.edit().putInt(key, value).apply();
                for (TextView x : views) styleChip(x, false);
                styleChip(b, true);
                toast("적용 중…");
            });
            views.add(b);
            row.addView(b, wf());
        }
    }

    private TextView chipView(String label, boolean sel) {
        TextView b = new TextView(this);
        b.setText(label); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(6), dp(11), dp(6), dp(11));
        styleChip(b, sel);
        return b;
    }
    /**
     * Builds a fresh drawable on each call; selected chips get the accent fill and dark text,
     * matching primary buttons.
     */
    private void styleChip(TextView b, boolean sel) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(sel ? CHIP_ON : CHIP); g.setCornerRadius(dp(9));
        b.setBackground(g);
        b.setTextColor(sel ? 0xFF08131A : TXT);
    }

    private CheckBox check(String key, String label, boolean def) {
        CheckBox cb = new CheckBox(this);
        cb.setText(label); cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        // setChecked runs before the listener is attached, so loading the saved state neither
        // writes the preference nor starts the service.
        cb.setTextColor(TXT); cb.setChecked(sp.getBoolean(key, def));
        cb.setPadding(dp(6), dp(6), 0, dp(6));
        // Every toggle saves the new value, then sends a start intent to TripService.
        cb.setOnCheckedChangeListener((b, on) -> { sp.edit().putBoolean(key, on).apply(); startTrip(null); });
        return cb;
    }
}
