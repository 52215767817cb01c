/*
 * Lets a phone ask a gate booth to open the entry or exit lane, once the booth has approved the
 * device. onCreate builds the screen in code. render() then sets every control from foreground,
 * busy, online, the per-lane allowed flags and any saved pending request id. All network work goes
 * through runRequest on one background thread, one request at a time, and results come back on the
 * UI thread, where a status refresh may schedule the next poll. generation is bumped on every
 * resume and pause so that work started in an older session stops and its status result is
 * dropped. Per-lane pending ids, expiry times and result text are kept in SharedPreferences, so an
 * open request outlives the activity and can be looked up later.
 */
package cn.sydador.parking.agate.cloudlab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class GateActivity extends Activity {
    /**
     * KEYS are the lane ids sent in requests and used in preference keys; index 0 and 1 line up
     * with buttons, lookups, receipts and allowed.
     */
    private static final String[] KEYS={"entry","exit"}, NAMES={"入口","出口"};
    /**
     * A single thread runs every exchange and the final socket close one after another, so the
     * shared client is never used by two tasks at once.
     */
    private final ExecutorService executor=Executors.newSingleThreadExecutor();
    private final Button[] buttons=new Button[KEYS.length], lookups=new Button[KEYS.length];
    private final TextView[] receipts=new TextView[KEYS.length];
    /**
     * allowed[i] is true only when the last accepted status response listed that lane in
     * openLanes.
     */
    private final boolean[] allowed=new boolean[KEYS.length];
    private final int ink=Color.rgb(24,48,43), green=Color.rgb(0,103,80), blue=Color.rgb(42,86,127);
    private final Handler handler=new Handler(Looper.getMainLooper()); private SharedPreferences state;
    private GateClient client; private TextView link,enrollment; private Button retry;
    /**
     * foreground and generation are read by the background cancel check, hence volatile; busy and
     * online are only read and written on the UI thread.
     */
    private LinearLayout registrationCard; private boolean busy,online; private volatile boolean foreground; private volatile int generation;
    @Override public void onCreate(Bundle b){super.onCreate(b); state=getSharedPreferences("agate.cloud.operations",MODE_PRIVATE);
        getWindow().setStatusBarColor(Color.rgb(19,57,49)); ScrollView scroll=new ScrollView(this); scroll.setFillViewport(true); scroll.setBackgroundColor(Color.rgb(237,243,239));
        LinearLayout r=new LinearLayout(this); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(d(20),d(26),d(20),d(24)); scroll.addView(r); setContentView(scroll);
        LinearLayout head=row(r); label(head,"A 栋通行",30,true,ink).setLayoutParams(new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));
        Button registration=button(head,"手机登记",false,green); LinearLayout status=row(r); link=new TextView(this); link.setTextSize(15); link.setTextColor(ink);
        status.addView(link,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1)); retry=button(status,"刷新",false,green); retry.setOnClickListener(v->refresh());
        registrationCard=new LinearLayout(this); registrationCard.setOrientation(LinearLayout.VERTICAL); registrationCard.setBackground(shape(Color.WHITE,18)); registrationCard.setPadding(d(16),d(8),d(16),d(8));
        LinearLayout.LayoutParams reg=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); reg.topMargin=d(12); r.addView(registrationCard,reg);
        label(registrationCard,GateClient.model(),18,true,ink); enrollment=label(registrationCard,"正在核对本机登记…",16,false,ink);
        enrollment.setTextIsSelectable(true); registrationCard.setVisibility(View.GONE);
        registration.setOnClickListener(v->registrationCard.setVisibility(registrationCard.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE));
        for(int i=0;i<KEYS.length;i++){LinearLayout lane=new LinearLayout(this); lane.setOrientation(LinearLayout.VERTICAL); lane.setPadding(d(16),d(16),d(16),d(16));
            lane.setBackground(shape(Color.WHITE,18)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT); lp.topMargin=d(12); r.addView(lane,lp);
            // id copies the loop index because the lambda cannot capture the changing i.
            buttons[i]=button(lane,NAMES[i]+"开闸",true,i==0?green:blue); int id=i; buttons[i].setOnClickListener(v->confirm(id));
            receipts[i]=label(lane,"",15,false,ink); lookups[i]=button(lane,"查询原回执",false,green); lookups[i].setOnClickListener(v->runRequest("receipt",id));}
        render();}
    /**
     * Converts dp to pixels; at density 2.0, d(20) gives 40.
     */
    private int d(int v){return Math.round(v*getResources().getDisplayMetrics().density);} private GradientDrawable shape(int c,int radius){GradientDrawable g=new GradientDrawable(); g.setColor(c); g.setCornerRadius(d(radius)); return g;}
    private LinearLayout row(LinearLayout parent){LinearLayout row=new LinearLayout(this); row.setGravity(Gravity.CENTER_VERTICAL);parent.addView(row);return row;}
    private TextView label(LinearLayout parent,String text,int scaledPx,boolean bold,int color){TextView view=new TextView(this); view.setTextSize(scaledPx); view.setTextColor(color);
        view.setText(text); if(bold)view.setTypeface(Typeface.DEFAULT,Typeface.BOLD); view.setPadding(0,d(7),0,d(7));parent.addView(view); return view;}
    private Button button(LinearLayout parent,String text,boolean large,int color){Button button=new Button(this); button.setText(text); button.setTextSize(large?23:15);
        button.setAllCaps(false); button.setTextColor(large?Color.WHITE:color); button.setBackground(shape(large?color:Color.rgb(223,235,228),12));
        parent.addView(button,new LinearLayout.LayoutParams(large?MATCH_PARENT:WRAP_CONTENT,d(large?70:44))); return button;}
    /**
     * Keys take the form "pending.entry" or "result.exit"; an empty pending string means no
     * request is outstanding for that lane.
     */
    private String key(String prefix,int lane){return prefix+"."+KEYS[lane];} private String pending(int lane){return state.getString(key("pending",lane),"");}
    /**
     * Opening needs all five conditions; a saved pending id blocks a new open and shows the lookup
     * button instead.
     */
    private void render(){for(int i=0;i<KEYS.length;i++){boolean pending=!pending(i).isEmpty(); boolean enabled=foreground&&!busy&&online&&allowed[i]&&!pending;
        buttons[i].setEnabled(enabled); buttons[i].setAlpha(enabled?1f:.54f); String result=state.getString(key("result",i),""); receipts[i].setText(result);
        receipts[i].setVisibility(result.isEmpty()?View.GONE:View.VISIBLE); lookups[i].setVisibility(pending?View.VISIBLE:View.GONE); lookups[i].setEnabled(foreground&&!busy);}
        retry.setEnabled(foreground&&!busy);}
    /**
     * Bumping generation invalidates any exchange from before the pause; if one is still busy, its
     * completion sees the mismatch and calls refresh itself.
     */
    @Override protected void onResume(){super.onResume(); foreground=true; generation++; if(!busy)refresh();else render();}
    /**
     * Resetting online keeps open disabled until a fresh status arrives, and removing poll cancels
     * any scheduled refresh.
     */
    @Override protected void onPause(){foreground=false; generation++; online=false; handler.removeCallbacks(poll); super.onPause();}
    /**
     * The close is queued behind any running exchange, so the socket is not closed mid-request;
     * shutdown still lets this task finish.
     */
    @Override protected void onDestroy(){executor.execute(()->{GateClient c=client; if(c!=null)c.udp.close();}); executor.shutdown(); super.onDestroy();}
    private void refresh(){if(busy||!foreground)return; handler.removeCallbacks(poll); online=false; link.setText("正在连接岗亭…"); runRequest("status",0);}
    /**
     * One fixed Runnable, so removeCallbacks(poll) can cancel any delayed refresh.
     */
    private final Runnable poll=this::refresh;
    /**
     * The dialog re-checks the button, because state may change while the dialog is open.
     */
    private void confirm(int lane){if(!buttons[lane].isEnabled())return; new AlertDialog.Builder(this).setTitle("打开 A 栋"+NAMES[lane]+"道闸？")
        .setNegativeButton("取消",null).setPositiveButton("确认开闸",(d,w)->{if(foreground&&buttons[lane].isEnabled())runRequest("open",lane);}).show();}
    /**
     * session records the generation at start; a receipt lookup reuses the lane's stored pending
     * id and sends nothing if there is none.
     */
    private void runRequest(String command,int lane){if(busy||!foreground)return; boolean open=command.equals("open"),status=command.equals("status"); int session=generation; String requestId=GateClient.newId(); String oldRequest=command.equals("receipt")?pending(lane):"";
        if(command.equals("receipt")&&oldRequest.isEmpty())return; long time=System.currentTimeMillis()/1000; ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE); Network network=cm.getActiveNetwork();
        // With no active network, only a status check schedules a retry, 20 s later.
        if(network==null){online=false; link.setText("网络未连接"); if(status)handler.postDelayed(poll,20_000); render(); return;}
        // The pending id, an expiry 15 s after time (1000 gives 1015) and a placeholder result are
        // committed before sending, so an id to look up survives a crash; if the save fails, the
        // open is never sent.
        if(open){if(!pending(lane).isEmpty()||!online||!allowed[lane])return; if(!state.edit().putString(key("pending",lane),requestId).putLong(key("expires",lane),time+15)
            .putString(key("result",lane),"正在提交，等待岗亭回执").commit()){link.setText("手机无法保存请求号，已取消"); return;}}
        // busy disables all controls until the UI callback below clears it.
        busy=true; render(); executor.execute(()->{GateClient c=null; JSONObject raw=null,response=null; String error="";
            // The client is created once, lazily, on this thread and then reused.
            try{client=c=client==null?new GateClient(getApplicationContext()):client;
                // Stops the exchange once the screen is left or a newer session has started.
                BooleanSupplier current=()->foreground&&generation==session&&!Thread.currentThread().isInterrupted();
                if(!status){response=c.exchange(network,requestId,command,open?KEYS[lane]:"",oldRequest,time,current);}
                else{if(c.device.equals(state.getString("approvedDevice","")))try{response=c.exchange(network,requestId,"status","","",time,current);}catch(GateClient.AccessDenied stale){state.edit().remove("approvedDevice").apply();}
                    if(response==null||"denied".equals(response.optString("state"))){response=null; raw=c.exchange(network,GateClient.newId(),"apply","","",System.currentTimeMillis()/1000,current);
                        if("active".equals(raw.optString("state"))){state.edit().putString("approvedDevice",c.device).apply(); response=c.exchange(network,GateClient.newId(),"status","","",System.currentTimeMillis()/1000,current);}
                        else state.edit().remove("approvedDevice").apply();}}
            }catch(Exception e){error=e.getMessage()==null?"连接中断":e.getMessage();}
            JSONObject finalRaw=raw, finalResponse=response; String message=error;
            runOnUiThread(()->{if(isDestroyed())return;
                // A status result from a stale session is dropped, and a fresh refresh starts if
                // the screen is in front.
                if(status){if(!foreground||generation!=session){busy=false; render(); if(foreground)refresh(); return;}
                    // online needs the state "status"; openLanes ["exit"] gives allowed
                    // {false,true}.
                    online=finalResponse!=null&&"status".equals(finalResponse.optString("state")); JSONArray lanes=online?finalResponse.optJSONArray("openLanes"):null;
                    for(int i=0;i<KEYS.length;i++){allowed[i]=false; if(lanes!=null)for(int j=0;j<lanes.length();j++)if(KEYS[i].equals(lanes.optString(j)))allowed[i]=true;}
                    showEnrollment(finalRaw,finalResponse,message);}
                else if((open?requestId:oldRequest).equals(pending(lane)))saveResult(lane,command,finalResponse,message);
                busy=false; render(); if(foreground&&generation!=session)refresh();});});}
    /**
     * fingerprint shows the last twelve characters of the device id.
     */
    private void showEnrollment(JSONObject raw,JSONObject response,String error){String reg=raw==null?"":raw.optString("state"); String fingerprint=client==null?"":"设备末位　"+client.device.substring(client.device.length()-12)+"\n";
        if(online){link.setText((allowed[0]||allowed[1])?"岗亭已连接 · QUIC/UDP":"当前车道暂无开闸权限或未就绪");
            enrollment.setText(fingerprint+"本机已获批准。权限由岗亭管理员分配。");
        }else if("awaiting_approval".equals(reg)||"pending".equals(reg)){link.setText("登记申请已提交，等待管理员审批");
            enrollment.setText(fingerprint+"管理员批准后，通行权限会自动更新。");handler.postDelayed(poll,20_000);}
        else if("disabled".equals(reg)){link.setText("本机授权已停用"); enrollment.setText(fingerprint+raw.optString("message","请联系岗亭管理员")); registrationCard.setVisibility(View.VISIBLE);}
        else{String detail=error.isEmpty()?(response!=null?response.optString("message"):raw!=null?raw.optString("message"):"岗亭暂无应答"):error;
            // Retries after 5 s when registration is active but status failed, otherwise after 20
            // s.
            link.setText("暂未就绪 · "+detail); enrollment.setText("等待岗亭确认登记状态"); handler.postDelayed(poll,"active".equals(reg)?5_000:20_000);}}

    /**
     * With no response the state is "unknown", which is not terminal, so the pending id stays for
     * a later lookup.
     */
    private void saveResult(int lane,String command,JSONObject response,String error){String value=response==null?"unknown":response.optString("state");
        // "denied" ends only an open request, not a receipt lookup.
        boolean terminal=value.equals("accepted")||value.equals("rejected")||(command.equals("open")&&value.equals("denied")), clear=terminal;
        String text=response==null?"结果待核对 · "+error:response.optString("message","结果待核对");
        // not_found clears only when the booth time is more than 15 s past the stored expiry:
        // expires 1015 and time 1031 clears. With no stored expiry, the default plus 15 stays
        // below Long.MAX_VALUE and is never exceeded.
        if(command.equals("receipt")&&value.equals("not_found")&&response.optLong("time")>state.getLong(key("expires",lane),Long.MAX_VALUE-30)+15){text="原请求已过期，岗亭未记录提交"; clear=true;}
        if(value.equals("accepted"))text="PMS 已受理，杆位以现场为准";
        String time=new SimpleDateFormat("HH:mm:ss",Locale.CHINA).format(new Date());
        // commit writes synchronously, and the result is prefixed with local HH:mm:ss.
        SharedPreferences.Editor editor=state.edit().putString(key("result",lane),time+"　"+text); if(clear)editor.remove(key("pending",lane)).remove(key("expires",lane)); editor.commit();}
}
