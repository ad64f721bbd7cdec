/*
 * Checks a networked video recorder in a single constructor pass. It pings the host named by the
 * dvr.ip system property, and only when the ping output yields an average latency of at most 2000
 * ms does it go on over HTTP on port 81. It saves the storage-port report to dvrtest.txt and sets
 * the device time, and only if the report was written does it download three snapshots, run a
 * media-file search and parse the report for disk status. Each snapshot is then judged by
 * image2text, which passes the decoded image to marchThroughImage, and that calls printPixelARGB
 * per pixel to decide whether any inner pixel is not black. Failures are caught and printed as
 * messages rather than thrown.
 */
package torbenex;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

public class dvrtest {

    public dvrtest()  {
    
        // These credentials feed both the default Authenticator and the explicit Basic header, so
        // a change here affects both.
        String user = "admin";
        String pwd ="PASSWORD_PLACEHOLDER";
        String cam1 = "";
        String cam2 = "";
        String cam3 = "";

        String hddstatus = "";
        String hddbad = "";
        String freespace = "";
        String StartDateTime = "";
        String ip=System.getProperty("dvr.ip", "10.60.242.239");
        // Stays 1 unless the storage report is fetched and written to dvrtest.txt, and it gates
        // the whole snapshot, search and parsing stage.
        int flag = 1;
        
        String latency = "";
        int latency_value = 0;

        try {
            try {
                // The command relies on the operating system's ping, and the loop below only
                // understands its summary line that contains "Average".
                String command = "ping " + ip;
                System.out.println(command);

                Process p
                        = Runtime.getRuntime().exec(command);

                BufferedReader bufferedReader
                        = new BufferedReader(new InputStreamReader(p.getInputStream()));
                StringBuilder log = new StringBuilder();
                String line;

                while ((line = bufferedReader.readLine()) != null) {
                    log.append(line + "\n");

                    if (line.indexOf("Average") != -1) {
                        // Skips the word "Average" (7 characters) plus two more; for "Average =
                        // 2ms" the text from that point is " 2ms", trimmed to "2ms".
                        latency = line.substring(line.indexOf("Average") + 9).trim();

                        // Parses the digits before "ms", so "2ms" gives 2; a line without "ms"
                        // makes substring throw, which lands in the catch below.
                        latency_value = Integer.parseInt(latency.substring(0, latency.indexOf("ms")));

                    }

                }
                bufferedReader.close();
                // The output is drained first and then the process is waited on, so reading cannot
                // block on a full pipe.
                p.waitFor();

                System.out.println(log.toString());
                System.out.println(latency+" : "+latency_value);

            } catch (Exception e) {
                System.out.println(e.getMessage());
            }

            // An empty latency means no "Average" line was seen, for example when ping failed, and
            // then nothing else runs.
            if (!latency.equals("") && latency_value <= 2000) {

                // Requests that set no Authorization header, such as the time, findFile,
                // findNextFile, close and destroy calls, get credentials from this Authenticator
                // when the device answers with a challenge.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pwd.toCharArray());
                    }
                });

                String webPage = "http://" + ip + ":81/cgi-bin/storageDevice.cgi?action=factory.getPortInfo";

                String authString = user + ":" + pwd;
                System.out.println("auth string: " + user + ":****");
                // The Basic scheme value is the Base64 form of "user:password"; encodeBase64 here
                // adds no line breaks, so it fits in one header.
                byte[] authEncBytes = Base64.encodeBase64(authString.getBytes());
                String authStringEnc = new String(authEncBytes);
                System.out.println("Base64 encoded auth string: ****");

                // A relative path in the working directory; the same File is read back after the
                // search step to extract the disk values.
                File f = new File("dvrtest.txt");

                // Created outside the try so the finally can close it; opening it truncates any
                // earlier report.
                FileWriter fw = new FileWriter(f);

                try {

                    URL url = new URL(webPage);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(30000);
                    InputStream is = urlConnection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);

                    int numCharsRead;
                    char[] charArray = new char[1024];
                    StringBuffer sb = new StringBuffer();
                    // read returns -1 at end of stream, so the loop stops there; each chunk is
                    // appended only up to the count actually read.
                    while ((numCharsRead = isr.read(charArray)) > 0) {
                        sb.append(charArray, 0, numCharsRead);
                    }
                    String result = sb.toString();

                    is.close();
                    fw.write(result);
                    fw.close();
                    // Set only after the report is fully written, so the parsing stage later
                    // always finds a complete file.
                    flag = 0;
                    // Sends the device a fixed timestamp; a failure here still leaves flag at 0
                    // because it is already set.
                    webPage = "http://" + ip + ":81/cgi-bin/global.cgi?action=setCurrentTime&time=2019-11-01%2021:02:32";
                    url = new URL(webPage);
                    urlConnection = url.openConnection();

                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(30000);
                    is = urlConnection.getInputStream();
                    isr = new InputStreamReader(is);

                    char[] charArray2 = new char[1024];
                    StringBuffer sb2 = new StringBuffer();
                    while ((numCharsRead = isr.read(charArray2)) > 0) {
                        sb2.append(charArray2, 0, numCharsRead);
                    }
                    String result2 = sb2.toString();
                    is.close();
                    System.out.println(result2);

                    System.out.println("*** BEGIN ***");
                    System.out.println(result);
                    System.out.println("*** END ***");

                } catch (Exception ex) {
                    System.out.println(ex.getMessage());
                } finally {
                    // Closes the writer even when the request failed before the close in the try
                    // block.
                    fw.close();
                }

                if (flag == 0) {

                    // Three snapshots are fetched in turn: no channel parameter, then channel=1
                    // and channel=2, saved as cpimg1, cpimg2 and cpimg3; any exception here goes
                    // to the outer catch and abandons every later step.
                    webPage = "http://" + ip + ":81/cgi-bin/snapshot.cgi";
                    URL url = new URL(webPage);
                    URLConnection urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(30000);

                    InputStream is = urlConnection.getInputStream();
                    OutputStream os = new FileOutputStream("D:\\cpimg1.jpg");
                    byte[] b = new byte[2048];
                    int length;

                    // Copies the raw image bytes unchanged in 2048-byte chunks until read signals
                    // end of stream with -1.
                    while ((length = is.read(b)) != -1) {
                        os.write(b, 0, length);
                    }

                    is.close();
                    os.close();

                    webPage = "http://" + ip + ":81/cgi-bin/snapshot.cgi?channel=1";
                    url = new URL(webPage);
                    urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(30000);

                    is = urlConnection.getInputStream();
                    os = new FileOutputStream("D:\\cpimg2.jpg");
                    b = new byte[2048];
                    length = 0;

                    while ((length = is.read(b)) != -1) {
                        os.write(b, 0, length);
                    }

                    is.close();
                    os.close();

                    webPage = "http://" + ip + ":81/cgi-bin/snapshot.cgi?channel=2";
                    url = new URL(webPage);
                    urlConnection = url.openConnection();
                    urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(30000);

                    is = urlConnection.getInputStream();
                    os = new FileOutputStream("D:\\cpimg3.jpg");
                    b = new byte[2048];
                    length = 0;

                    while ((length = is.read(b)) != -1) {
                        os.write(b, 0, length);
                    }

                    is.close();
                    os.close();

                    String stime = "";

                    // Asks the device to create a find object; its reply carries the handle that
                    // every later mediaFileFind call passes as object.
                    webPage = "http://" + ip + ":81/cgi-bin/mediaFileFind.cgi?action=factory.create";
                    url = new URL(webPage);
                    urlConnection = url.openConnection();

                    urlConnection.setRequestProperty("Authorization", "Basic " + authStringEnc);
                    urlConnection.setConnectTimeout(10000);
                    urlConnection.setReadTimeout(30000);
                    urlConnection.setDoOutput(true);
                    is = urlConnection.getInputStream();
                    InputStreamReader isr = new InputStreamReader(is);

                    int numCharsRead;
                    char[] charArray = new char[1024];
                    StringBuffer sb = new StringBuffer();
                    while ((numCharsRead = isr.read(charArray)) > 0) {
                        sb.append(charArray, 0, numCharsRead);
                    }
                    String result = sb.toString();

                    is.close();
                    System.out.println("*** BEGIN ***");
                    System.out.println(result);
                    System.out.println("*** END ***");

                    // Without an "=" there is no handle, so the search is skipped, but disk
                    // parsing and snapshot checks still run.
                    if (result.indexOf("=") != -1) {

                        // The find-object handle is everything after the first "=", less the line
                        // break that may end the reply. For example, "result=8\r\n" gives "8".
                        String obj = result.substring(result.indexOf("=") + 1).trim();

                        // Starts a search on channel 1 over a fixed time window; the device is
                        // expected to reply "OK" before results can be fetched.
                        webPage = "http://" + ip + ":81/cgi-bin/mediaFileFind.cgi?action=findFile&object=" + obj + "&condition.Channel=1&condition.StartTime=2019-5-1%2012:00:00&condition.EndTime=2019-11-20%2012:00:00";
                        url = new URL(webPage);
                        urlConnection = url.openConnection();
                        urlConnection.setConnectTimeout(10000);
                        urlConnection.setReadTimeout(30000);

                        is = urlConnection.getInputStream();
                        isr = new InputStreamReader(is);

                        char[] charArray1 = new char[1024];
                        sb = new StringBuffer();
                        while ((numCharsRead = isr.read(charArray1)) > 0) {
                            sb.append(charArray1, 0, numCharsRead);
                        }
                        String result1 = sb.toString();
                        System.out.println(result1);
                        is.close();
                        // trim drops the trailing line break and the comparison ignores case, so
                        // "ok\r\n" also passes.
                        if (result1.trim().equalsIgnoreCase("OK")) {

                            // count=1 asks for at most one matching file, so only the first
                            // result's start time is read.
                            webPage = "http://" + ip + ":81/cgi-bin/mediaFileFind.cgi?action=findNextFile&object=" + obj + "&count=1";
                            System.out.println(webPage);
                            url = new URL(webPage);
                            urlConnection = url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setReadTimeout(30000);

                            is = urlConnection.getInputStream();
                            isr = new InputStreamReader(is);

                            char[] charArray2 = new char[1024];
                            sb = new StringBuffer();
                            while ((numCharsRead = isr.read(charArray2)) > 0) {
                                sb.append(charArray2, 0, numCharsRead);
                            }
                            String result2 = sb.toString();
                            is.close();
                            System.out.println(result2);

                            if (result2.indexOf("StartTime=") != -1) {
                                // "StartTime=" is 10 characters, so this takes the next 10
                                // characters, the date part of a "yyyy-MM-dd HH:mm:ss" value;
                                // fewer than 10 remaining characters makes substring throw into
                                // the outer catch.
                                stime = result2.substring(result2.indexOf("StartTime=") + 10, (result2.indexOf("StartTime=") + 20));

                                System.out.println(stime);
                            }

                            // The search is closed before the handle is destroyed; both replies
                            // are only printed.
                            webPage = "http://" + ip + ":81/cgi-bin/mediaFileFind.cgi?action=close&object=" + obj;
                            System.out.println(webPage);
                            url = new URL(webPage);
                            urlConnection = url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setReadTimeout(30000);

                            is = urlConnection.getInputStream();
                            isr = new InputStreamReader(is);

                            charArray2 = new char[1024];
                            sb = new StringBuffer();
                            while ((numCharsRead = isr.read(charArray2)) > 0) {
                                sb.append(charArray2, 0, numCharsRead);
                            }
                            result2 = sb.toString();
                            is.close();
                            System.out.println(result2);

                            webPage = "http://" + ip + ":81/cgi-bin/mediaFileFind.cgi?action=destroy&object=" + obj;
                            System.out.println(webPage);
                            url = new URL(webPage);
                            urlConnection = url.openConnection();
                            urlConnection.setConnectTimeout(10000);
                            urlConnection.setReadTimeout(30000);

                            is = urlConnection.getInputStream();
                            isr = new InputStreamReader(is);

                            charArray2 = new char[1024];
                            sb = new StringBuffer();
                            while ((numCharsRead = isr.read(charArray2)) > 0) {
                                sb.append(charArray2, 0, numCharsRead);
                            }
                            result2 = sb.toString();
                            is.close();
                            System.out.println(result2);

                        }

                    }
                    // Reads back the storage report written before flag was cleared.
                    FileReader fr = new FileReader(f);   //Creation of File Reader object  
                    BufferedReader br = new BufferedReader(fr);  //Creation of BufferedReader object  
                    String data = "";
                    while ((data = br.readLine()) != null) { //Reading content of the file  
                        // Takes everything after "Plug" plus one character, so "Plug=1" gives "1";
                        // a line containing both words counts only as Plug, and a later matching
                        // line overwrites an earlier one.
                        if (data.indexOf("Plug") != -1) {
                            System.out.println(data);
                            int startIndex = data.indexOf("Plug") + 5;

                            hddstatus = data.substring(startIndex);
                            System.out.println("Plug=" + hddstatus);
                        } else if (data.indexOf("Bad") != -1) {
                            // Skips "Bad" plus one character, so "Bad=0" gives "0".
                            int startIndex = data.indexOf("Bad") + 4;

                            hddbad = data.substring(startIndex);
                            System.out.println("Bad=" + hddbad);

                        }

                    }
                    br.close();
                    // Plug 1 with Bad 0 means OK, Plug 1 with Bad 1 means Error, and Plug 0 means
                    // Not Exist; any other combination, including no Plug line at all, leaves the
                    // raw text unchanged.
                    if (hddstatus.equals("1") && hddbad.equals("0")) {
                        hddstatus = "OK";
                    } else if (hddstatus.equals("1") && hddbad.equals("1")) {
                        hddstatus = "Error";
                    } else if (hddstatus.equals("0")) {
                        hddstatus = "Not Exist";
                    }
                    System.out.println("HDD status: " + hddstatus);

                    // Each starts at 1, which counts as not working, so a snapshot that cannot be
                    // checked is reported as a failed camera.
                    int x = 1;
                    int y = 1;
                    int z = 1;
                    try {
                        x = image2text("D:\\cpimg1.jpg");
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                    try {
                        y = image2text("D:\\cpimg2.jpg");
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }
                    try {
                        z = image2text("D:\\cpimg3.jpg");
                    } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                    }

                    // A result of 0 means at least one inner pixel is not black.
                    if (x == 0) {
                        cam1 = "working";

                        System.out.println("Camera1 is OK");
                    } else {
                        cam1 = "not working";
                        System.out.println("Camera1 not working");
                    }
                    if (y == 0) {
                        cam2 = "working";
                        System.out.println("Camera2 is OK");
                    } else {
                        cam2 = "not working";
                        System.out.println("Camera2 not working");
                    }
                    if (z == 0) {
                        cam3 = "working";
                        System.out.println("Camera3 is OK");
                    } else {
                        cam3 = "not working";
                        System.out.println("Camera3 not working");
                    }

                }

            }
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }

    }

    /**
     * Returns 1 when the file cannot be read or decoded; ImageIO.read returns null for an
     * unsupported format, and the null image then throws inside marchThroughImage and is caught
     * here.
     */
    static int image2text(String imgfile) {
        int res = 1;
        try {

            File f = new File(imgfile);
            BufferedImage image = ImageIO.read(f);
            res = marchThroughImage(image);

        } catch (Exception ex) {
            System.out.println(ex.getMessage());

        }
        return res;
    }

    /**
     * Skips 15 rows at top and bottom and 10 columns at each side, so a 704x576 image is scanned
     * over rows 15 to 560 and columns 10 to 693; an image under 31 rows or 21 columns is never
     * scanned and gives 1.
     */
    private static int marchThroughImage(BufferedImage image) {
        // Scans the image, skipping a border, until a non-black pixel is found.
        // The pixel(0,0) is on the upper left corner.
        int w = image.getWidth();
        int h = image.getHeight();

        System.out.println("width, height: " + w + ", " + h);
        int res = 1;
        for (int i = 15; i < h - 15; i++) {
            for (int j = 10; j < w - 10; j++) {

                System.out.println("x,y: " + j + ", " + i);
                int pixel = image.getRGB(j, i);
                res = printPixelARGB(pixel);
                System.out.println("");
                // The break only leaves the column loop; the check after it then returns 0 from
                // the method.
                if (res == 0) {
                    break;
                }
            }
            if (res == 0) {
                return res;
            }
        }
        return res;
    }

    /**
     * Splits a packed ARGB int by shifting and masking each byte, and returns 0 when any colour
     * channel is non-zero, whatever the alpha; 0xFF000000 gives 255, 0, 0, 0 and returns 1, while
     * 0xFF010000 has red 1 and returns 0.
     */
    public static int printPixelARGB(int pixel) {
        int alpha = (pixel >> 24) & 0xff;
        int red = (pixel >> 16) & 0xff;
        int green = (pixel >> 8) & 0xff;
        int blue = (pixel) & 0xff;
        System.out.println("argb: " + alpha + ", " + red + ", " + green + ", " + blue);
        if (red > 0 || green > 0 || blue > 0) {
            return 0;
        }

        return 1;
    }
}
