/*
 * Sends each HTTP request on its own thread and hands the parsed reply back to its listener on the
 * UI thread. Static state limits work to three started tasks: enqueue makes a task the single
 * "current" request, cancelling the previous one, while schedule queues background tasks in order.
 * When a task's network pass ends, onFinished frees its slot and starts a pending current task or
 * the oldest queued one. run executes twice per task: once on the worker thread for the network
 * call and parsing, then through Display.callSerially to call the listener unless the task was
 * cancelled.
 */
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// large outgoing/incoming http requests may take a while, so we
// run in a task of our own here
public final class RequestTask extends Thread {

    // the path of the url we're sending this request
    public String path;

    // set when the task is enqueued as the current request, cleared when scheduled
    public boolean waiting = false;

    /**
     * Setting this does not stop the network call; it only suppresses the listener callback in the
     * UI-thread pass of run.
     */
    public boolean cancelled = false;

    // use post or get?
    public boolean post = false;

    // either of these two will send the request body
    public String[][] params;
    /**
     * Sent as the POST body only when params is null; empty by default.
     */
    private byte[] rawBody = new byte[0];

    private RequestListener listener;

    // result: OK or AUTH or ERROR
    public String status;

    // result: optional message
    public String message;

    // result: the lines following the message line
    public String[] lines;    

    // exception in case of error
    public Exception error = null;

    // the currently running request
    public static RequestTask current = null;

    /**
     * Tasks started and not yet finished; enqueue, schedule and onFinished keep it at three or
     * fewer.
     */
    private static Vector running = new Vector();
    /**
     * At most one pending current request; a newer enqueue replaces and cancels it, and onFinished
     * starts it ahead of waitingQueue.
     */
    private static RequestTask next = null;
    /**
     * FIFO queue of scheduled tasks waiting for a free slot.
     */
    private static Vector waitingQueue = new Vector();

    /**
     * False on the worker-thread pass and true for the callSerially pass; it decides which half of
     * run executes.
     */
    private boolean finished = false;
    
    public RequestTask(String path, String[][] params, RequestListener listener) {
        this.path = path;
        this.params = params;
        this.listener = listener;
    }

    /**
     * lines[0] holds the pair count and each later line splits at its first comma. For example
     * lines "2", "a,1", "b,x,y" give {a,1} and {b,"x,y"}.
     */
    public final String[][] parsePairs() {
        int n = Integer.parseInt(lines[0]);
        String[][] res = new String[n][];
        for(int i=0; i<n; i++) {
            String line = lines[i + 1];
            int ndx = line.indexOf(',');
            res[i] = AppMidlet.pair(line.substring(0, ndx), line.substring(ndx + 1));
        }
        return res;
    }

    /**
     * Takes column 1 of each pair, so the result of parsePairs becomes just its values.
     */
    public static String[] valuesOf(String[][] res) {
        String[] ss = new String[res.length];
        for(int i=0; i<res.length; i++)
            ss[i] = res[i][1];
        return ss;
    }

    public static synchronized void enqueue(RequestTask task) {
        // The previous current task is cancelled, not stopped: its thread keeps running and
        // holding a slot until it ends.
        task.waiting = true;
        if(current != null) {
            current.cancelled = true;
            current = null;
        }
        // With three tasks running the new one waits in next; for example, four quick enqueues
        // while three run leave only the last pending and the others cancelled.
        if(running.size() < 3) {
            current = task;
            task.start();
            running.addElement(task);
        } else {
            if(next != null)
                next.cancelled = true;
            next = task;
        }
    }

    public static synchronized void cancelCurrent() {
        if(current != null) {
            current.cancelled = true;
            current = null;
        }
    }

    public static synchronized void schedule(RequestTask task) {
        // Unlike enqueue, this never touches current, so scheduled tasks are not cancelled by
        // later requests.
        task.waiting = false;
        if(running.size() < 3) {
            task.start();
            running.addElement(task);
        } else {
            waitingQueue.addElement(task);
        }
    }

    /**
     * Runs at the end of each worker pass; removing the task first frees its slot so exactly one
     * waiting task can start in its place.
     */
    private synchronized static void onFinished(RequestTask task) {
        if(task == current)
            current = null;
        running.removeElement(task);
        if(next != null) {
            current = next;
            next.start();
            running.addElement(next);
            next = null;
        } else if(waitingQueue.size() > 0) {
            RequestTask q = (RequestTask) waitingQueue.elementAt(0);
            waitingQueue.removeElementAt(0);
            q.start();
            running.addElement(q);
        }
    }

    public final void run() {
        // this method gets called twice: once in the bkg thread...
        if(finished) {
            if(!cancelled) {
                // The UI pass clears current under the class lock so enqueue does not cancel a
                // task whose result is already being delivered.
                synchronized(RequestTask.class) {
                    if(current == this)
                        current = null;
                }
                listener.onComplete(this);
            }
            return;
        }
        String responseBody = null;
        HttpConnection c = null;
        InputStream srm = null;
        OutputStream orm = null;
        try {
            String urlText = buildUrl();
            // the query carries the account key, so it is left out of the log
            int queryStart = urlText.indexOf('?');
            System.out.println("hitting url:  " + (queryStart == -1 ? urlText : urlText.substring(0, queryStart)));
            c = (HttpConnection) Connector.open(urlText);
            c.setRequestProperty("User-Agent", "vendor_j2me/k"+"0010010003");
            if(post) {
                c.setRequestMethod(HttpConnection.POST);
                c.setRequestProperty("Content-Language", "en-US");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                orm = c.openDataOutputStream();
                byte[] bf = buildBody();
                orm.write(bf);
                orm.close();
                orm = null;
            } else {
                c.setRequestProperty("Content-Type", "text/plain");
            }
            // Gives other threads a chance to run before the blocking network call.
            Thread.yield();
            // asking for the response code sends the actual request
            System.out.println("getting HTTP response code");
            int responseCode = c.getResponseCode();
            System.out.println("http response code = "+responseCode);
            if(responseCode == HttpConnection.HTTP_OK) {
                srm = c.openDataInputStream();
                InputStreamReader irm = new InputStreamReader(srm);
                int ch;
                StringBuffer sb = new StringBuffer();
                char[] bf = new char[100];
                while((ch = irm.read(bf)) != -1)
                    sb.append(bf, 0, ch);
                responseBody = sb.toString();
                System.out.println(responseBody);
                // Only the reply prefix is checked, so a first line such as "OKAY" also counts as
                // OK.
                if(responseBody.startsWith("OK"))
                    status = "OK";
                else if(responseBody.startsWith("AUTH"))
                    status = "AUTH";
                else
                    status = "ERROR";
            } else {
                status = "ERROR";
                message = "Request failed. Please try again later.";
            }
        } catch(Exception e) {
            status = "ERROR";
            message = "Request failed. Please try again later.";
            error = e;
            // Clearing the body skips parseResponse, so after an exception lines stays null and
            // message holds the generic text.
            responseBody = null;
        } finally {
            try {
                if(orm != null)
                    orm.close();
                if(srm != null)
                    srm.close();
                if(c != null)
                    c.close();
            } catch (Throwable tt) {
            }
        }

        // Without a listener, no UI pass is posted and finished stays false.
        if(listener != null) {
            if(responseBody != null)
                parseResponse(responseBody);

            finished = true;

            // ... and in the ui thread we call it again
            AppMidlet.display.callSerially(this);
        }

        // Called after callSerially is posted, so the next task may start before this task's
        // listener runs.
        onFinished(this);
    }

    private String buildUrl() throws Exception {
        // For example path "inbox", accountId 0 and GET params {{"q","a b"}} give the base address
        // plus "inbox.kff?q=a+b".
        StringBuffer sb = new StringBuffer("http://wap.vendor.example/");
		
        sb.append(path);

        sb.append(".kff");
        boolean firstParam = true;
        // When an account is set, its key and id lead the query, so each later parameter starts
        // with '&'.
        if(AppMidlet.accountId != 0) {
            sb.append("?kal=");
            sb.append(AppMidlet.accountKey);
            sb.append('-');
            sb.append(AppMidlet.accountId);
            sb.append("-"+"YOUR_APP_ID");
            firstParam = false;
        }
        // POST params go in the body instead, but the account query stays in the URL.
        if(!post && params != null) {
            for(int i = 0; i < params.length; i++) {
                String[] p = params[i];
                if(firstParam) {
                    sb.append('?');
                    firstParam = false;
                } else {
                    sb.append('&');
                }
                sb.append(p[0]).append('=').append(urlEncode(p[1]));
            }
        }
        return sb.toString();
    }

    // post
    private byte[] buildBody() throws Exception {
        byte[] body;
        // Builds the same name=value&... form as the GET query; names are not encoded, only
        // values.
        if(params != null) {
            StringBuffer sb = new StringBuffer();
            for(int i=0; i<params.length; i++) {
                String[] p = params[i];
                if(i != 0)
                    sb.append('&');
                sb.append(p[0]).append('=').append(urlEncode(p[1]));
            }
            body = sb.toString().getBytes();
        } else
            body = rawBody;

        return body;
    }

    private void parseResponse(String s) {
        Vector results = new Vector();
        int start = -1;
        for(int line=0, end=s.indexOf('\n', start); end != -1; start = end, end = s.indexOf('\n', start + 1))
            if(line++ == 0)
                continue;
            else {
                String l = s.substring(start + 1, end);
                if(line == 2) {
                    // A blank or whitespace-only message line leaves message null.
                    if(l.trim().length() == 0)
                        message = null;
                    else
                        message = l;
                } else
                    results.addElement(l);
            }
        lines = new String[results.size()];
        for(int i=0; i<results.size(); i++)
            lines[i] = (String) results.elementAt(i);
    }

    // url-encode a string
    // safe chars can be left alone
    private static boolean[] safeChars = new boolean[256];
    static {
        // These three ranges mark ASCII lowercase letters, uppercase letters and digits.
        for(int i=97; i<=122; i++)
            safeChars[i] = true;
        for(int i=65; i<=90; i++)
            safeChars[i] = true;
        for(int i=48; i<=57; i++)
            safeChars[i] = true;
        safeChars[' '] = true;
        safeChars['-'] = true;
        safeChars['_'] = true;
        safeChars['.'] = true;
        safeChars['*'] = true;
    }
    // each byte of the UTF-8 form is one character or one %XX
    private static String urlEncode(String s) throws Exception {
        // For example "é" is two UTF-8 bytes, giving "%C3%A9", while "a b" gives "a+b".
        StringBuffer os = new StringBuffer(2 * s.length());
        byte[] bytes = s.getBytes("UTF-8");
        for(int i=0; i<bytes.length; i++) {
            // Java bytes are signed, so masking turns a value like -61 into 195 and keeps the
            // safeChars index within 0 to 255.
            char c = (char) (bytes[i] & 0xFF);
            String e = encodeChar(c);
            os.append(e);
        }
        return os.toString();
    }

    private static String encodeChar(char c) {
        String e = null;
        // Safe characters pass through, except space, which becomes '+'.
        if(safeChars[c]) {
            if(c == ' ')
                e = "+";
            else
                e = "" + c;
        } else {
            c <<= 8;
            c >>>= 8;
            e = Integer.toHexString(c).toUpperCase();
            // Single-digit hex values get a leading zero, so a newline byte gives "%0A".
            if(e.length() < 2)
                e = "%0" + e;
            else
                e = "%" + e;
        }
        return e;
    }
}
