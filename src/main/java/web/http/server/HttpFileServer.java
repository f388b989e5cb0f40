/*
 * Answers each request by stripping every leading slash from the URI and then looking for a
 * regular file of that name under each of rootDirs, in list order. If two directories hold the
 * same name, the earlier one wins. The first match is streamed with its length and a MIME type
 * guessed from the name. Every other case ends in a plain-text 404.
 */
package web.http.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files of {@link #rootDirs} by name, for a cast receiver on the same network
 * (LocalFileServer adds each served track's folder).
 */
public class HttpFileServer extends NanoHTTPD {

    public List<File> rootDirs;
    private final boolean quiet;

    public HttpFileServer(String host, int port, boolean quiet) {
        super(host, port);
        this.quiet = quiet;
    }

    @Override
    public Response serve(IHTTPSession session) {
        String name = session.getUri();
        while (name.startsWith("/")) name = name.substring(1);
        // The lookup is skipped when rootDirs is null, when the name is empty (a request for "/"),
        // or when the name holds ".." anywhere. For example, "a..b.mp3" is refused too.
        if (rootDirs != null && !name.isEmpty() && !name.contains("..")) {
            for (File dir : rootDirs) {
                File file = new File(dir, name);
                if (file.isFile()) {
                    try {
                        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(name),
                                new FileInputStream(file), file.length());
                    } catch (IOException e) {
                        // A file that cannot be opened does not end the request; the loop goes on
                        // to the next directory.
                        if (!quiet) e.printStackTrace();
                    }
                }
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
    }
}
