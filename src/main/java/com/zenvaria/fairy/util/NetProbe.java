/*
 * Diagnoses network trouble during playback by probing several targets in parallel: the last P2P
 * server, the data server that the local P2P library reports, the backend API host, a domestic
 * reference host and 1.1.1.1. It then turns the results into a verdict code and a readable
 * verdict. init must run first, because it stores the application context used by the daily quota
 * and registers the traffic listener that drives startProbe. startProbe rate-limits requests and
 * hands each accepted one to a background thread, where runProbe collects results, joins the probe
 * threads against deadlines, and calls diagnose and refineVerdict. Steady-playback results become
 * the shared baseline and feed lastSeenServers, which stall diagnosis compares against. Stall
 * results are logged, and are also reported upstream while a per-day quota allows.
 */
package com.zenvaria.fairy.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.drarilin.android.ForceTV;
import com.zenvaria.dal.utils.P2pHelper;
import com.zenvaria.dal.utils.PublicIp;
import com.zenvaria.support.request.net.AppDns;
import com.zenvaria.support.request.net.RouterProxy;
import com.zenvaria.support.util.DiagLog;
import com.zenvaria.support.util.P2pMonitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.HttpUrl;

/**
 * 网络诊断：测 P2P 服务器、数据服务器、后台、百度和 1.1.1.1 哪个不通，给出结论。
 *
 * 触发：
 *  - 正常播放时做一次对照（每台服务器一次）
 *  - 断流时做一次测试并上报
 */
public final class NetProbe {
    private static final String LOG_TAG="net_probe";
    // 单个 TCP 连接超时
    private static final int CONNECT_TIMEOUT_MS=3000;
    // 一轮探测最多等这么久
    private static final long OVERALL_TIMEOUT_MS=5500;
    // ping 输出最多等这么久
    private static final int PING_WAIT_MS=4000;
    // 并发探测线程数
    private static final int THREAD_COUNT=6;

    // 一次运行里最多做几次断流测试
    private static final int MAX_ROUNDS=4;
    // 两次断流测试的最小间隔
    private static final long MIN_STALL_INTERVAL_MS=3*60*1000L;
    /**
     * Counts steady-playback probes started in this process; startProbe stops starting them at 6,
     * and nothing here resets the count.
     */
    private static int sessionCount;
    /**
     * Together with lastStallProbeTime, this gates stall probes to at most MAX_ROUNDS, spaced at
     * least MIN_STALL_INTERVAL_MS apart. A lastStallProbeTime of 0 means no stall probe has run
     * yet, so the first one skips the interval check.
     */
    private static int stallProbeCount;
    private static long lastStallProbeTime;
    /**
     * Set under the class lock but cleared by the probe thread without it; volatile makes that
     * clear visible to the next startProbe, so at most one probe started through startProbe runs
     * at a time.
     */
    private static volatile boolean running;
    /**
     * Despite its name, this holds server address strings, with "" standing for no server yet, so
     * each server gets only one steady probe. It is only touched while holding the NetProbe.class
     * lock.
     */
    private static final Set<String> triggeredChannels=new HashSet<>();
    // 最近一次正常播放时的对照结果
    private static volatile ProbeReport baseline;
    // 正常过的服务器 → 记录时间
    private static final Map<String,Long> lastSeenServers=new HashMap<>();

    // 每天最多上传几条断流测试
    private static final int MAX_DAILY_REPORTS=8;
    /**
     * Set by init and read by consumeDailyQuota. If init never ran, the quota check throws inside
     * its own try and reports no quota, so stall reports stay local.
     */
    private static android.content.Context appContext;
    /**
     * Each traffic sample requests a steady probe and each stall requests a stall probe;
     * startProbe throws most of these requests away.
     */
    public static void init(Context c){
        appContext=c.getApplicationContext();
        DiagLog.setTrafficListener(new DiagLog.TrafficListener(){
            @Override public void onSample(long kbps){startProbe(false,kbps);}
            @Override public void onStall(long kbpsBefore){startProbe(true,kbpsBefore);}
        });
    }

    /**
     * All accept/reject checks and counter updates happen under the class lock, so two listener
     * callbacks cannot both pass them. The slow probing then runs on its own thread, outside the
     * lock. Example: a stall 2 minutes after the previous stall probe gives 120000 < 180000 ms, so
     * it is skipped.
     */
    private static void startProbe(final boolean disturb,final long kbpsBefore){
        synchronized(NetProbe.class){
            final long now=SystemClock.elapsedRealtime();
            String server=P2pHelper.lastServer;
            if(running)return;
            if(disturb){
                if(stallProbeCount>=MAX_ROUNDS||(lastStallProbeTime>0&&now-lastStallProbeTime<MIN_STALL_INTERVAL_MS)){
                    DiagLog.log(LOG_TAG,"断流测试跳过（这次运行已测 "+stallProbeCount+" 次 / 间隔不到 3 分钟）");
                    return;
                }
                // Counters are consumed before the probe runs, so a probe that later throws still
                // uses up one of the rounds.
                stallProbeCount++;lastStallProbeTime=now;
            }else{
                // 对照：每台服务器只测一次，一次运行最多 6 次
                if(server==null)server="";
                if(sessionCount>=6||triggeredChannels.contains(server))return;
                triggeredChannels.add(server);
                sessionCount++;
            }
            // Claimed inside the lock; the finally block in the thread below releases it whether
            // the probe returns or throws.
            running=true;
        }
        Thread t=new Thread(new Runnable(){
            @Override public void run(){
                try{
                    // Blocks this thread for up to the join deadlines inside runProbe, plus any
                    // time spent querying the local P2P library first.
                    ProbeReport r=runProbe(disturb?ProbeTrigger.STALL:ProbeTrigger.STEADY);
                    // A steady probe replaces the shared baseline and may record its server as
                    // recently healthy, for later stall comparisons.
                    if(disturb)reportStall(r,kbpsBefore);else{baseline=r;recordServerSeen(r);
                        DiagLog.log(LOG_TAG,"对照（正常播放 1 分钟，"+kbpsBefore+" KB/s）："+r.summarize());
                        if(r.p2p.hasInfo())DiagLog.log(LOG_TAG,"P2P 库："+r.p2p.brief());}
                }catch(Throwable t){
                    DiagLog.log(LOG_TAG,"网络测试出错 "+DiagLog.describe(t));
                }finally{
                    running=false;
                }
            }
        },"net-probe");
        // Daemon, so a probe that is still waiting does not hold up process exit.
        t.setDaemon(true);
        t.start();
    }

    private static void reportStall(ProbeReport r,long kbpsBefore){
        // The baseline is read once, so both baseline fields added below come from the same
        // report.
        final ProbeReport prev=baseline;
        DiagLog.log(LOG_TAG,"断流测试："+r.summarize());
        DiagLog.log(LOG_TAG,"结论："+r.verdict);
        if(r.p2p.hasInfo())DiagLog.log(LOG_TAG,"P2P 库："+r.p2p.brief());
        // Local logging always happens first; the daily quota only decides whether the upstream
        // report is sent.
        logP2pLibraryInfo(r);
        P2pMonitor.logWhy(r.code);
        if(!consumeDailyQuota()){
            DiagLog.log(LOG_TAG,"今天断流测试已上传 "+MAX_DAILY_REPORTS+" 条，这条只记本地");
            return;
        }
        // The context carries the verdict code, each target's toString form and the throughput
        // reported just before the stall.
        Map<String,Object> ctx=DiagLog.mapOf(
            "verdict",r.code,
            "server",r.server.toString(),
            "ftds",r.ftds.toString(),
            "api",r.api.toString(),
            "cn",r.cn.toString(),
            "foreign",r.foreign.toString(),
            "kbps_before",kbpsBefore
        );
        String isp=PublicIp.describe();
        // The ISP description is added only when non-empty.
        if(isp.length()>0)ctx.put("isp",isp);
        if(prev!=null){
            ctx.put("baseline_server",prev.server.toString());
            // Age of the baseline in whole seconds, measured from its start. Example: baseline
            // startedAt 1,000,000 ms and now 1,450,000 ms gives 450.
            ctx.put("baseline_age_s",(SystemClock.elapsedRealtime()-prev.startedAt)/1000);
        }
        if(r.p2p.hasInfo()){
            ctx.put("p2p",r.p2p.brief());
            ctx.put("p2p_flow_kbps",r.p2p.downloadKbps());
            ctx.put("p2p_cache_s",r.p2p.cacheSeconds());
            // Added only when a check_ret attribute was found; a missing reason becomes an empty
            // string.
            if(r.p2p.checkRet!=null)ctx.put("p2p_check",r.p2p.checkRet+" "+(r.p2p.checkReason==null?"":r.p2p.checkReason));
        }
        // P2P 库原生日志的尾巴
        String tail=ForceTV.readCondensedLog(8000);
        // Omitted when the native log tail comes back null.
        if(tail!=null)ctx.put("p2p_log",tail);
        DiagLog.reportError("warn",LOG_TAG,"断流测试："+r.verdict,null,ctx,null);
    }

    /** 多行内容压成一行，过长截断 */
    private static String oneLine(String s){
        // CR and LF become spaces, then runs of two or more whitespace characters collapse into
        // one. Example: "a\r\nb" becomes "a  b" and then "a b". Results longer than 1500
        // characters are cut to 1500 plus an ellipsis.
        String f=s.replace('\r',' ').replace('\n',' ').replaceAll("\\s{2,}"," ");
        return f.length()>1500?f.substring(0,1500)+"…":f;
    }

    /** 把 P2P 库 query_chan_info / query_chan_data_info 的原始返回记进日志 */
    public static void logP2pLibraryInfo(ProbeReport r){
        // Empty strings mean the library was not queried. fetchLocalResponse returns non-empty
        // placeholder text on failure, so failed queries are still logged.
        if(r.p2pChanInfoRaw.length()>0)DiagLog.log(LOG_TAG,"P2P 库 query_chan_info："+oneLine(r.p2pChanInfoRaw));
        if(r.p2pDataInfoRaw.length()>0)DiagLog.log(LOG_TAG,"P2P 库 query_chan_data_info："+oneLine(r.p2pDataInfoRaw));
    }

    /** 记下这台服务器刚才正常（在下载，或没拿到 P2P 库信息），供断流时对照 */
    static void recordServerSeen(ProbeReport r){
        // A server is recorded only when it is known and either no library info exists or the
        // parsed download rate is positive. A flow of 0, or an unparsable flow (-1), does not
        // count as healthy. Repeat entries simply refresh the timestamp.
        if(r!=null&&r.server.hasServer()&&(!r.p2p.hasInfo()||r.p2p.downloadKbps()>0)){
            // Locked because findRecentOtherServer iterates this map from whichever probe thread
            // runs diagnose.
            synchronized(lastSeenServers){
                lastSeenServers.put(r.server.server,SystemClock.elapsedRealtime());
            }
        }
    }

    private static boolean consumeDailyQuota(){
        try{
            // The stored day uses yyyyMMdd in the device's default time zone. A stored day that
            // differs from today resets the count to 0. Example: stored day is yesterday with
            // count 8, so n becomes 0 and this writes today with count 1 and returns true.
            SharedPreferences sp=appContext.getSharedPreferences("net_probe",Context.MODE_PRIVATE);
            String today=new SimpleDateFormat("yyyyMMdd",Locale.US).format(new Date());
            int n=today.equals(sp.getString("day",""))?sp.getInt("count",0):0;
            if(n>=MAX_DAILY_REPORTS)return false;
            // Written with apply, which is asynchronous. Any exception in this method returns
            // false, so the report is kept local.
            sp.edit().putString("day",today).putInt("count",n+1).apply();
            return true;
        }catch(Throwable ignored){return false;}
    }

    private static Thread startDaemonThread(Runnable r){
        // Daemon, so targets abandoned after their join deadline keep running without holding up
        // process exit.
        Thread t=new Thread(r,"net-probe-x");
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static void probeServer(ServerProbe s){
        String target=s.server;
        String host=target;
        int port=ForceTV.PORT;
        // The string is split at the last colon. Digits after it are kept up to the first
        // non-digit, so "host:8080abc" gives port 8080. With no colon, or a colon at index 0, the
        // whole string is the host and ForceTV.PORT is used. A failed parse, as with "host:", also
        // keeps the default port.
        int colon=target.lastIndexOf(':');
        if(colon>0){
            host=target.substring(0,colon);
            try{port=Integer.parseInt(target.substring(colon+1).replaceAll("[^0-9].*$",""));}catch(Throwable ignored){}
        }
        probeTcp(s.tcp,host,port);
        // TCP 不通时还要靠 ping 判断机器在不在
        String pingTarget=s.tcp.ip;
        if(pingTarget.length()>0)runPing(s.ping,pingTarget);
    }

    /**
     * Resolves through AppDns first and falls back to the system resolver when AppDns returns null
     * or throws. latencyMs is written only after a successful connect, so latencyMs >= 0 is
     * exactly what HostProbe.ok tests. Each failure is stored as a short label, and the socket is
     * closed in every case.
     */
    private static void probeTcp(HostProbe probe,String host,int port){
        if(host==null||host.length()==0){probe.error="没有地址";return;}
        Socket socket=new Socket();
        try{
            String ip=null;
            try{ip=AppDns.get().resolveToIp(host);}catch(Throwable ignored){}
            probe.ip=ip!=null?ip:InetAddress.getByName(host).getHostAddress();
            long start=SystemClock.elapsedRealtime();
            socket.connect(new InetSocketAddress(probe.ip,port),CONNECT_TIMEOUT_MS);
            // Clamped at 0 so any completed connect reads as reachable.
            probe.latencyMs=Math.max(0,SystemClock.elapsedRealtime()-start);
        }catch(SocketTimeoutException e){probe.error="超时";
        }catch(UnknownHostException e){probe.error="域名解析失败";
        }catch(ConnectException e){
            // String.valueOf turns a null message into "null", so the checks below do not throw
            // and end at the generic "连接失败" label.
            String m=String.valueOf(e.getMessage());
            probe.error=m.contains("ECONNREFUSED")||m.contains("refused")?"拒绝"
                :m.contains("ENETUNREACH")?"网络不可达"
                :m.contains("EHOSTUNREACH")?"主机不可达":"连接失败";
        }catch(Throwable t){probe.error=t.getClass().getSimpleName();
        }finally{try{socket.close();}catch(Throwable ignored){}}
    }

    /**
     * Matches both "2 packets received" and "2 received" summary forms. The RTT pattern matches "=
     * min/avg/max", with group 2 the average. Example: "= 10.1/12.6/15.0" gives 12.6, which rounds
     * to 13.
     */
    private static final Pattern PING_RECEIVED_PATTERN=Pattern.compile("(\\d+)\\s+(?:packets\\s+)?received");
    private static final Pattern PING_RTT_PATTERN=Pattern.compile("=\\s*([\\d.]+)/([\\d.]+)/([\\d.]+)");

    /** 跑 ping（2 个包），记收包数和平均 rtt；ping 不可用记"用不了" */
    private static void runPing(final PingResult p,String ip){
        // Only strings of digits and dots pass. Hostnames and IPv6 addresses skip ping and leave
        // okCount at -1.
        if(!ip.matches("[0-9.]+"))return;
        Process proc=null;
        // Two packets with a 3-second deadline. The array form passes arguments without a shell.
        try{proc=Runtime.getRuntime().exec(new String[]{"ping","-c","2","-w","3",ip});
            final StringBuilder out=new StringBuilder(); final Process proc2=proc;
            // Output is read on a separate thread so a hanging ping cannot hold this one past
            // PING_WAIT_MS. The length check runs before each append, so output stops at roughly
            // 4000 characters.
            Thread outReader=new Thread(new Runnable(){@Override public void run(){
                try{BufferedReader r=new BufferedReader(new InputStreamReader(proc2.getInputStream()));
                    String line;while((line=r.readLine())!=null&&out.length()<4000)out.append(line).append('\n');
                }catch(Throwable ignored){}}});
            // After the join returns or times out, whatever output has arrived is parsed; the
            // process is destroyed in finally.
            outReader.setDaemon(true);outReader.start();outReader.join(PING_WAIT_MS);
            String o=out.toString();
            Matcher mRec=PING_RECEIVED_PATTERN.matcher(o);
            if(mRec.find()){
                // Detail reads, for example, "2/2 平均 13ms". Without a received line, okCount stays
                // -1 and the detail is marked unusable.
                p.okCount=Integer.parseInt(mRec.group(1));
                Matcher mRtt=PING_RTT_PATTERN.matcher(o);
                p.detail=p.okCount+"/2"+(mRtt.find()?" 平均 "+Math.round(Double.parseDouble(mRtt.group(2)))+"ms":"");
            }else{p.detail="用不了";}
        }catch(Throwable ignored){p.detail="用不了";}
        finally{if(proc!=null)try{proc.destroy();}catch(Throwable ignored){}}
    }

    /** 从 ping 的文字结果（如"2/2 平均 133ms"）里取平均 rtt 毫秒；取不到返回 -1 */
    static int parsePingAvgMs(String rttText){
        // Reads back the number that runPing wrote after "平均". "用不了", an empty string or missing
        // digits all give -1.
        if(rttText==null)return -1;
        Matcher m=Pattern.compile("平均\\s*(\\d+)\\s*ms").matcher(rttText);
        if(m.find())try{return Integer.parseInt(m.group(1));}catch(NumberFormatException ignored){}
        return -1;
    }

    /**
     * Each probe thread in runProbe writes only its own sub-object. code and verdict are filled in
     * afterwards by diagnose and refineVerdict.
     */
    public static final class ProbeReport{
        public final ServerProbe server=new ServerProbe("P2P服务器");
        public final ServerProbe ftds=new ServerProbe("数据服务器");
        public final HostProbe api=new HostProbe("后台");
        public final HostProbe cn=new HostProbe("百度");
        public final HostProbe foreign=new HostProbe("1.1.1.1");
        public final P2pInfo p2p=new P2pInfo();
        // P2P 库原生接口的原始返回（供日志原样记录）
        public String p2pChanInfoRaw="";
        public String p2pDataInfoRaw="";
        /**
         * elapsedRealtime at the start of the probe; reportStall uses it to compute the baseline's
         * age.
         */
        long startedAt;
        // 给人看的结论
        public String verdict="";
        // 结论码
        public String code="";

        public String summarize(){
            return "P2P服务器 "+(server.hasServer()?server.toString():"（还没播过）")
                +(ftds.hasServer()?" ｜ 数据服务器 "+ftds:"")
                +" ｜ 后台 "+api+" ｜ 百度 "+cn+" ｜ 1.1.1.1（参考） "+foreign;
        }
    }

    /**
     * ip and error stay "" until set, and latencyMs stays -1 until a connect succeeds. ok()
     * depends on latencyMs alone.
     */
    public static final class HostProbe{
        public final String target;
        String ip="";
        long latencyMs=-1;
        String error="";
        HostProbe(String target){this.target=target;}
        public boolean ok(){return latencyMs>=0;}
        @Override public String toString(){
            // Prints, for example, "35ms", or "不通(超时)" with the stored reason in brackets.
            return ok()?latencyMs+"ms":"不通"+(error.length()>0?"("+error+")":"");
        }
    }

    public static final class PingResult{
        /**
         * 0 means ping ran but no reply came back, which diagnose treats differently from -1.
         */
        public int okCount=-1;    // 收包数（-1=没跑出结果）
        public String detail="";
        @Override public String toString(){return detail.length()==0?"-":detail;}
    }

    /**
     * server "" means there is no target. ok() is true when TCP connects or at least one ping
     * reply arrived, so a server with its TCP port closed that still answers ping counts as alive.
     */
    public static final class ServerProbe{
        public final HostProbe tcp;
        public final PingResult ping=new PingResult();  // 与 tcp 分项展示
        public String server="";
        ServerProbe(String label){tcp=new HostProbe(label);}
        public boolean ok(){return tcp.ok()||(ping.okCount>0);}
        public boolean hasServer(){return server.length()>0;}
        @Override public String toString(){
            if(!hasServer())return "-";
            String probe=tcp.ok()?"TCP "+tcp
                :"TCP "+tcp+(ping.okCount>0?"（不开 TCP，ping 通就行）":"");
            // The resolved IP is appended after an arrow only when the server string does not
            // already begin with it, as it does for a literal IP target.
            return server+(tcp.ip.length()>0&&!server.startsWith(tcp.ip)?"→"+tcp.ip:"")
                +" "+probe+" · ping "+ping;
        }
    }

    /** P2P 库对当前频道的查询结果 */
    public static final class P2pInfo{
        public String queryRet;       // <result ret>
        public String queryReason;    // <result reason>
        public String vod;
        public String fccsUrl;
        public String ftds;
        public String flowKbps;
        public String cacheTime;
        public String checkRet;       // <channel check_ret>
        public String checkReason;    // <channel check_reason>
        public String inplayerBlock;
        public String outplayerBlock;
        public int rangeCount=-1;

        private static long toLong(String s){
            long v=-1;
            if(s!=null)try{v=Long.parseLong(s.trim());}catch(Throwable ignored){}
            return v;
        }
        public long cacheSeconds(){return toLong(cacheTime);}
        /**
         * True only when check_ret is present and is anything other than "0".
         */
        public boolean checkFailed(){return checkRet!=null&&!"0".equals(checkRet);}
        public long downloadKbps(){return toLong(flowKbps);}
        /**
         * Counts as having info when either the query result or the flow attribute was found.
         */
        public boolean hasInfo(){return queryRet!=null||flowKbps!=null;}

        public String brief(){
            if(!hasInfo())return "";
            StringBuilder sb=new StringBuilder();
            // Only vod "1" counts as on-demand; any other value, null included, is shown as live.
            sb.append("1".equals(vod)?"点播":"直播");
            long kbps=downloadKbps();
            // Integer division converts kilobits to kilobytes. Example: 1000 kbps shows about 125
            // KB/s.
            if(kbps>=0)sb.append(" · 下载 ").append(kbps).append(" kbps（约 ").append(kbps/8).append(" KB/s）");
            if(cacheSeconds()>=0)sb.append(" · 缓冲 ").append(cacheSeconds()).append(" 秒");
            if(checkRet!=null){
                sb.append(" · 检查 ").append("0".equals(checkRet)?"正常":"失败 "+checkRet);
                sb.append(checkReason!=null&&!"success".equals(checkReason)?"（"+checkReason+"）":"");
            }
            // Block counts are shown unless both are null or "-1".
            if(!((inplayerBlock==null||"-1".equals(inplayerBlock))&&(outplayerBlock==null||"-1".equals(outplayerBlock))))
                sb.append(" · 卡顿 ").append(inplayerBlock).append("/").append(outplayerBlock);
            if(rangeCount>=0)sb.append(" · 已下载 ").append(rangeCount).append(" 段");
            // The query result is shown only when it is non-zero.
            if(queryRet!=null&&!"0".equals(queryRet))
                sb.append(" · 查询返回 ").append(queryRet).append(" ").append(queryReason!=null?queryReason:"");
            return sb.toString();
        }
    }

    /**
     * diagnose tests only for STALL; any other trigger follows the same non-stall path.
     */
    public enum ProbeTrigger{STALL,STEADY,MANUAL}

    /** 并发测各目标，最多等 OVERALL_TIMEOUT_MS，然后判断 */
    public static ProbeReport runProbe(final ProbeTrigger trigger){
        final ProbeReport r=new ProbeReport();
        r.startedAt=SystemClock.elapsedRealtime();
        String lastServer=P2pHelper.lastServer;
        String lastChannel=P2pHelper.lastChannelId;
        r.server.server=lastServer!=null?lastServer:"";
        // 先问 P2P 库这个频道的状态
        if(lastChannel!=null&&lastChannel.length()>0&&ForceTV.isServerRunning()){
            r.p2pChanInfoRaw=fetchLocalResponse("/cmd.xml?cmd=query_chan_info&id="+lastChannel);
            r.p2pDataInfoRaw=fetchLocalResponse("/cmd.xml?cmd=query_chan_data_info&id="+lastChannel);
            parseChannelInfo(r.p2p,r.p2pChanInfoRaw,r.p2pDataInfoRaw);
            // P2P 库实际用的数据服务器
            if(r.p2p.ftds!=null&&r.p2p.ftds.contains(":")&&!r.p2p.ftds.equals(r.server.server))
                r.ftds.server=r.p2p.ftds;
        }
        Thread[] ts=new Thread[THREAD_COUNT];
        if(r.server.hasServer())ts[0]=startDaemonThread(new Runnable(){public void run(){probeServer(r.server);}});
        if(r.ftds.hasServer())ts[1]=startDaemonThread(new Runnable(){public void run(){probeServer(r.ftds);}});
        ts[2]=startDaemonThread(new Runnable(){public void run(){
            String bh="";int bp=443;
            // If the base URL cannot be read or parsed, bh stays "" and probeTcp records the "no
            // address" error.
            try{HttpUrl bu=HttpUrl.parse(com.zenvaria.dal.http.webapi.ApiNodeManager.getCurrentBaseUrl());bh=bu.host();bp=bu.port();}catch(Throwable ignored){}
            probeTcp(r.api,bh,bp);
        }});
        ts[3]=startDaemonThread(new Runnable(){public void run(){probeTcp(r.cn,"www.baidu.com",443);}});
        ts[4]=startDaemonThread(new Runnable(){public void run(){probeTcp(r.foreign,"1.1.1.1",443);}});
        // 公网 IP 还没取到就顺手取一次
        if(PublicIp.ip==null)
            ts[5]=startDaemonThread(new Runnable(){public void run(){PublicIp.fetchPublicIp();}});
        // The other joins share one deadline, so their wait stays within OVERALL_TIMEOUT_MS however
        // many threads run. The server threads may also wait for a TCP timeout followed by ping.
        // A target still unfinished at its deadline keeps latencyMs -1 and is judged unreachable;
        // its thread is left running as a daemon.
        long deadline=SystemClock.elapsedRealtime()+OVERALL_TIMEOUT_MS;
        // Server joins get at least CONNECT_TIMEOUT_MS plus PING_WAIT_MS, that is 7000 ms, versus
        // 5500 ms for the others. Both deadlines are absolute, so joining in index order bounds
        // the total wait by the later one.
        long serverDeadline=Math.max(deadline,SystemClock.elapsedRealtime()+CONNECT_TIMEOUT_MS+PING_WAIT_MS);
        for(int i=0;i<ts.length;i++){
            Thread t=ts[i];
            if(t==null)continue;
            long remain=(i<2?serverDeadline:deadline)-SystemClock.elapsedRealtime();
            if(remain>0)try{t.join(remain);}catch(InterruptedException ignored){}
        }
        diagnose(r,trigger);
        return r;
    }

    /**
     * 向本机 P2P 库（127.0.0.1:9906）发一次 HTTP GET，返回正文（最多 3000 字）。
     * 1.5s 连接 / 2.5s 读超时；正文为空或请求出错时返回带原因的提示文字。
     */
    private static String fetchLocalResponse(String pathAndQuery){
        Socket s=new Socket();
        try{
            s.connect(new InetSocketAddress("127.0.0.1",ForceTV.PORT),1500);
            s.setSoTimeout(2500);
            OutputStream os=s.getOutputStream();
            String req="GET "+pathAndQuery+" HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n";
            os.write(req.getBytes("ISO-8859-1"));
            os.flush();
            InputStream is=s.getInputStream();
            byte[] buf=new byte[8192];
            int total=0;
            int r;
            // Reads until EOF or until the 8192-byte buffer is full. The request uses HTTP/1.0, so
            // the server closes the connection after its response.
            while(total<buf.length&&(r=is.read(buf,total,buf.length-total))>0){total+=r;}
            String raw=new String(buf,0,total,"UTF-8");
            // 去掉 HTTP 响应头，只要 body
            String status=raw.indexOf('\r')>0?raw.substring(0,raw.indexOf('\r')):"";
            int bodyAt=raw.indexOf("\r\n\r\n");
            // Without a blank line the whole response is treated as the body.
            if(bodyAt>=0)raw=raw.substring(bodyAt+4);
            String body=raw.trim();
            if(body.length()==0)return "（空，"+status+"）";
            if(body.length()>3000)body=body.substring(0,3000)+"…";
            return body;
        }catch(Throwable t){
            return "（请求失败 "+t.getClass().getSimpleName()+"）";
        }finally{
            try{s.close();}catch(Throwable ignored){}
        }
    }

    /** 查这个频道在 P2P 库里的检查结果；只有 106/107 这类"服务器没给频道信息"的失败才返回描述，否则 null */
    public static String describeChannelCheck(String channelId){
        if(channelId!=null&&channelId.length()!=0&&ForceTV.isServerRunning()){
            P2pInfo p=new P2pInfo();
            parseChannelInfo(p,fetchLocalResponse("/cmd.xml?cmd=query_chan_info&id="+channelId),
                fetchLocalResponse("/cmd.xml?cmd=query_chan_data_info&id="+channelId));
            // Returns a description only for a failed check with no positive download (a missing
            // flow reads as -1). Of those, only check_ret 106 or 107, or reason get_chan_info or
            // get_chan_data_range, are described. Example: check_ret 103 gives null.
            if(p.checkFailed()&&p.downloadKbps()<=0){
                if(!"106".equals(p.checkRet)&&!"107".equals(p.checkRet)&&!"get_chan_info".equals(p.checkReason)
                    &&!"get_chan_data_range".equals(p.checkReason))return null;
                return "check_ret "+p.checkRet+(p.checkReason==null?"":" "+p.checkReason)
                    +(p.ftds!=null?" · 数据服务器 "+p.ftds:"");
            }
        }
        return null;
    }

    static String describeP2pCheckFailure(P2pInfo p){
        // Checks run in order: code 106 or reason get_chan_info means a server/source problem, 103
        // means login failed, and anything else, 107 included, gets the generic
        // authorization/source text.
        String head="P2P 服务器能连上，但 P2P 库报检查失败（check_ret "+p.checkRet+(p.checkReason==null?"":" "+p.checkReason)+"）：";
        if("106".equals(p.checkRet)||"get_chan_info".equals(p.checkReason))
            return head+"服务器没给这个节目的信息，多半是这台服务器或这个片源的问题，不是用户网络";
        if("103".equals(p.checkRet))return head+"登录 P2P 服务器没成功（服务器拒绝 / 授权问题 / 网络里有代理）";
        return head+"授权 / 频道被服务器拒绝，或服务器 / 片源有问题";
    }

    /**
     * 从 P2P 库的两段返回里取判定用的字段（<forcetv> 里的 <result> 和 <channel>）；
     * data_info 里只数 <range 段数。
     */
    static void parseChannelInfo(P2pInfo p,String chanInfoRaw,String chanDataRaw){
        try{
            // Only bodies containing the root tag are parsed, so placeholder text from
            // fetchLocalResponse leaves every field null.
            if(chanInfoRaw!=null&&chanInfoRaw.contains("<forcetv")){
                p.queryRet=extractXmlAttribute(chanInfoRaw,"result","ret");
                p.queryReason=extractXmlAttribute(chanInfoRaw,"result","reason");
                p.vod=extractXmlAttribute(chanInfoRaw,"channel","vod");
                p.fccsUrl=extractXmlAttribute(chanInfoRaw,"channel","fccs");
                p.ftds=extractXmlAttribute(chanInfoRaw,"channel","ftds");
                p.flowKbps=extractXmlAttribute(chanInfoRaw,"channel","download_flowkbps");
                p.cacheTime=extractXmlAttribute(chanInfoRaw,"channel","cache_time");
                p.checkRet=extractXmlAttribute(chanInfoRaw,"channel","check_ret");
                p.checkReason=extractXmlAttribute(chanInfoRaw,"channel","check_reason");
                p.inplayerBlock=extractXmlAttribute(chanInfoRaw,"channel","inplayer_block_count");
                p.outplayerBlock=extractXmlAttribute(chanInfoRaw,"channel","outplayer_block_count");
            }
            if(chanDataRaw!=null&&chanDataRaw.contains("<datainfo")){
                // 只数 <range 段数
                int n=0,at=0;
                // Counts occurrences of "<range " with its trailing space; adding 7 moves past the
                // match before the next search. An exception in this method keeps any fields
                // already set.
                while((at=chanDataRaw.indexOf("<range ",at))>=0){n++;at+=7;}
                p.rangeCount=n;
                // cache_time falls back to the datainfo tag when the channel tag did not have it.
                if(p.cacheTime==null)p.cacheTime=extractXmlAttribute(chanDataRaw,"datainfo","cache_time");
            }
        }catch(Throwable ignored){}
    }

    /** 从一个标签里取一个属性值（简单正则）。tag=null 时从开头取 */
    static String extractXmlAttribute(String xml,String tag,String attr){
        // The search covers only the opening tag, up to its first '>'. The attribute must follow
        // whitespace or '<', so "ret" does not match inside "check_ret". Values are taken as
        // written between double quotes. Example: <result ret="0" reason="ok"> with attr ret gives
        // "0".
        int start=tag==null?0:xml.indexOf("<"+tag);
        if(start<0)return null;
        int end=xml.indexOf('>',start);// 属性都在开始标签内
        String seg=end>start?xml.substring(start,end):xml.substring(start);
        Matcher m=Pattern.compile("[\\s<]"+Pattern.quote(attr)+"=\"([^\"]*)\"").matcher(seg);
        return m.find()?m.group(1):null;
    }

    /** 根据各项探测结果给出结论码（code）和给人看的结论（verdict） */
    static void diagnose(ProbeReport r,ProbeTrigger trigger){
        // Branches are tested in order and the first match wins, so reordering them changes which
        // verdict a mixed result gets.
        boolean apiOk=r.api.ok(),cnOk=r.cn.ok(),outOk=r.foreign.ok();
        boolean hasServer=r.server.hasServer(),serverLive=r.server.ok();
        // 服务器不通，ping 又没跑出结果：判断不了
        boolean serverUnknown=hasServer&&!serverLive&&r.server.ping.okCount<0;
        // A server counts as dead only when ping actually ran (okCount >= 0) and neither TCP nor
        // ping succeeded.
        boolean serverDead=hasServer&&!serverLive&&!serverUnknown;
        // Uses the same rule as serverDead, applied to the data server.
        boolean ftdsDead=r.ftds.hasServer()&&!r.ftds.ok()&&r.ftds.ping.okCount>=0;
        P2pInfo p=r.p2p;
        ProbeReport base=baseline;
        // 对照时测的也是这台服务器
        boolean sameAsBaseline=base!=null&&base.server.server.equals(r.server.server);
        String otherBaseline=hasServer?findRecentOtherServer(r.server.server):null;
        String otherOk=otherBaseline==null?"":"；这次运行里 "+otherBaseline+" 刚才还正常，只有这台不行";
        String detail;
        if(!cnOk&&!apiOk&&!outOk&&(!hasServer||!serverLive)){
            r.code="all_down";
            detail="所有目标都连不上：家里网络断了（路由器 / 宽带 / Wi-Fi）";
        }else if(!cnOk&&!outOk&&(apiOk||serverLive)){
            r.code="ref_down";
            detail="百度和 1.1.1.1 都不通，但"+(apiOk?"后台":"")+(apiOk&&serverLive?"、":"")+(serverLive?"P2P 服务器":"")+"能通：网络只放行部分地址（防火墙 / 代理 / 公司网络）";
        }else if(!cnOk&&(apiOk||serverLive)){
            r.code="cn_bad";
            detail="后台 / P2P 服务器能通、百度不通：少见，可能是 DNS / 代理 / 网络设置问题";
        }else if(p.checkFailed()&&!serverDead){
            r.code="p2p_check_fail";
            detail=describeP2pCheckFailure(p)+otherOk;
        }else if(cnOk&&!apiOk&&serverDead){
            r.code="outbound_bad";
            detail="国内能通，后台和 P2P 服务器都连不上：出境线路有问题（运营商 / 高峰时段）";
        }else if(serverDead){
            // If the baseline probe of this same server also failed, unreachability is not treated
            // as new, so the verdict is "cannot tell".
            if(sameAsBaseline&&!base.server.ok()){
                r.code="server_unknown";
                detail="后台、国内都正常；P2P 服务器 "+r.server.server+" 开播时也测不通（不开 TCP、不回 ping），判断不了";
            }else if(sameAsBaseline){
                r.code="server_blocked";
                detail="后台、国内都正常，只有 P2P 服务器 "+r.server.server+" 连不上（开播时能连上）：这台服务器停了，或者到它的线路断了 / 被封"
                    +otherOk;
            }else{
                r.code="server_down";
                detail="后台、国内都正常，只有 P2P 服务器 "+r.server.server+" 连不上（TCP、ping 都不通）：这台服务器停了，或者到它的线路断了 / 被封"
                    +otherOk;
            }
        }else if(ftdsDead){
            r.code="ftds_down";
            detail="P2P 服务器能连上，但数据服务器 "+r.ftds.server+" 连不上（TCP、ping 都不通）"+otherOk;
        }else if(!apiOk){
            r.code="api_bad";
            detail="P2P 正常，后台节点连不上（只影响登录 / 列表，不影响已经在播的）";
        }else if(!hasServer){
            r.code="ok_no_server";
            detail="网络都正常（这次还没播过 P2P，没测服务器）";
        }else if(serverUnknown){
            r.code="server_unknown";
            detail="后台、国内都正常；P2P 服务器不开 TCP、这台设备又用不了 ping，判断不了服务器通不通";
        }else if(trigger==ProbeTrigger.STALL){
            // A parsed flow of exactly 0 means no data arrived. A missing or unparsable flow (-1)
            // falls through to net_ok.
            if(p.hasInfo()&&p.downloadKbps()==0){
                r.code="p2p_no_data";
                detail="网络和 P2P 服务器都能连上，但 P2P 库没收到数据（下载 0"
                    +(p.cacheSeconds()>=0?"，缓冲 "+p.cacheSeconds()+" 秒":"")
                    +"）：服务器 / 数据源这时没给数据，或这个频道源断了"
                    +otherOk;
            }else{
                r.code="net_ok";
                detail="网络和 P2P 服务器都能连上：问题多半在 P2P 服务器 / 频道源本身"
                    +otherOk;
            }
        }else{
            r.code="all_ok";
            if(p.hasInfo()&&p.downloadKbps()>0){
                detail="没发现问题：网络正常，P2P 正在下载";
            }else if(p.hasInfo()&&DiagLog.getTrafficKbps()<0){
                detail="没发现问题：网络正常（现在没在播放，P2P 没在下载是正常的）";
            }else if(p.hasInfo()&&p.downloadKbps()==0){
                // The code is switched to p2p_idle here, so refineVerdict treats this result as
                // not all_ok.
                r.code="p2p_idle";
                detail="网络正常，但 P2P 现在没下载（缓冲 "+p.cacheSeconds()
                    +" 秒；缓冲够了会暂停下载，画面卡住就是服务器没给数据）";
            }else{
                detail="没发现问题：网络正常，P2P 服务器能连上";
            }
        }
        r.verdict=detail;
        refineVerdict(r);
    }

    /** 检查网络里是否有代理：路由器代理已被识别，或 TCP 比 ping 快得多 */
    static void refineVerdict(ProbeReport r){
        boolean allOk="all_ok".equals(r.code);
        String prev=r.verdict;
        if(RouterProxy.detected()){
            String s=RouterProxy.verdict();
            if(allOk){
                r.verdict=prev+"；注意："+s;
            }else{
                r.code="router_proxy";
                r.verdict=s+"（原判断："+prev+"）";
            }
            return;
        }
        int pingMs=parsePingAvgMs(r.server.ping.detail);
        ServerProbe sp=r.server;
        long tcpMs=sp.tcp.latencyMs;
        // Example: TCP 20 ms with ping 133 ms gives 80 < 133, so a proxy is suspected. TCP 40 ms
        // gives 160, which is not below 133, so it is not.
        if(sp.hasServer()&&tcpMs>=0&&pingMs>=80&&4L*tcpMs<pingMs){
            String s="连 P2P 服务器 TCP 只要 "+tcpMs+"ms，ping 却要 "+pingMs+"ms";
            if(allOk){
                r.verdict=prev+"；注意："+s+"，网络里可能有代理";
            }else{
                r.code="proxy_suspect";
                r.verdict="网络里可能有代理 / 拦截（路由器插件 / 公司网络）："+s
                    +"。请让电视直连或换网络试试（原判断："+prev+"）";
            }
        }
    }

    /** 30 分钟内最近一次正常的别的服务器 */
    static String findRecentOtherServer(String ignoreServer){
        // Skips the given server and any entry older than 30 minutes, then returns the most
        // recently seen of the rest, or null when none qualifies.
        long now=SystemClock.elapsedRealtime();
        String best=null;long bestAt=0;
        synchronized(lastSeenServers){
            for(Map.Entry<String,Long> e:lastSeenServers.entrySet()){
                if(e.getKey().equals(ignoreServer))continue;
                if(now-e.getValue()>30*60*1000L)continue;
                if(e.getValue()>bestAt){bestAt=e.getValue();best=e.getKey();}
            }
        }
        return best;
    }

}
