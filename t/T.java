import com.obdetec.music.*;
import java.io.*;
import java.util.*;
public class T {
  public static void main(String[] a) throws Exception {
    AudioCacheMap m = new AudioCacheMap(null);
    List<String> log = new ArrayList<>();
    m.statusListener = (k, s) -> log.add(k + "=" + s);
    m.setStatus("http://x/a b.mp3", CacheItem.CacheState.QUEUED);
    m.setStatus("http://x/a b.mp3", CacheItem.CacheState.QUEUED);
    m.setPath("http://x/a b.mp3", "/p/a.mp3"); m.setDownloaded("http://x/a b.mp3", true);
    m.setProgress("none", 5);
    System.out.println(log + " has none=" + m.hasItem("none") + " cached=" + m.isCached("http://x/a b.mp3") + " path=" + m.getPath("zz") + "|");
    ByteArrayOutputStream bo = new ByteArrayOutputStream(); m.write(bo); System.out.println(bo);
    AudioCacheMap n = new AudioCacheMap(null); n.read(new ByteArrayInputStream(bo.toByteArray()));
    System.out.println(n.getState("http://x/a b.mp3") + " " + n.getItem("http://x/a b.mp3").filePath + " " + n.isCached("http://x/a b.mp3"));
    AudioCacheMap o = new AudioCacheMap(null); o.setStatus("http://x/a b.mp3", CacheItem.CacheState.NONE); o.setStatus("k2", CacheItem.CacheState.ERROR);
    o.mergeFrom(n); System.out.println(o.isCached("http://x/a b.mp3") + " " + o.getState("k2"));
    long[] last = {0}; int[] calls = {0};
    DownloadHelper.ProgressListener l = new DownloadHelper.ProgressListener() {
      long total; public int getChunkSize(){ return Math.max((int)(total*0.05), 2*1024*1024);} public void setTotalBytes(long t){total=t;}
      public boolean onProgress(long p){ calls[0]++; last[0]=p; return false; } };
    File f = new File("out.mp3"); f.delete();
    DownloadHelper.downloadToFile("http://localhost:" + a[0] + "/song.mp3", f, "audio/*", Arrays.asList("text/html"), l);
    System.out.println("len=" + f.length() + " calls=" + calls[0] + " last=" + last[0] + " part=" + new File("out.mp3.part").exists());
    try { DownloadHelper.downloadToFile("http://localhost:" + a[0] + "/page.html", new File("x.html"), null, Arrays.asList("TEXT/HTML"), l); } catch(IOException e) { System.out.println(e.getMessage() + " exists=" + new File("x.html").exists() + new File("x.html.part").exists()); }
    try { DownloadHelper.downloadToFile("http://localhost:" + a[0] + "/missing", new File("y"), null, null, l); } catch(IOException e) { System.out.println(e.getMessage()); }
    DownloadHelper.ProgressListener c = new DownloadHelper.ProgressListener() { public int getChunkSize(){return 1000000;} public void setTotalBytes(long t){} public boolean onProgress(long p){return true;} };
    File g = new File("c.mp3"); DownloadHelper.downloadToFile("http://localhost:" + a[0] + "/song.mp3", g, null, null, c);
    System.out.println("cancelled exists=" + g.exists() + new File("c.mp3.part").exists());
  }
}
