/*
 * Serves files from memory over HTTP on a free local port, logging each request with its Range
 * header so tests can check what a client asked for. A test fills mFichiers and can override HEAD
 * sizes, ignore ranges, or set a latch that holds every body halfway. Handlers run on a cached
 * pool, so a held response does not block other requests. arreter opens the latch before stopping
 * so held handlers can finish.
 */
package com.fennelio.haradon.installer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The game's content server for the tests: files held in memory, served on 127.0.0.1 with Range and HEAD. */
final class ServeurContenu implements HttpHandler {
    final Map<String, byte[]> mFichiers = new ConcurrentHashMap<>();
    final Map<String, Long> mTaillesHead = new ConcurrentHashMap<>(); // HEAD answers these sizes instead
    final List<String> mRequetes = Collections.synchronizedList(new ArrayList<>()); // "GET path [Range]"
    volatile boolean mIgnoreRange;
    volatile CountDownLatch mVanne; // when set, each body stops halfway until it opens
    private final HttpServer mServeur;

    ServeurContenu() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        mServeur = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServeur.createContext("/", this);
        mServeur.setExecutor(Executors.newCachedThreadPool());
        mServeur.start();
    }

    String url() {
        return "http://127.0.0.1:" + mServeur.getAddress().getPort() + "/";
    }

    void arreter() {
        // Opening the valve first releases any handler still waiting, instead of leaving it
        // blocked for up to 30 seconds.
        if (mVanne != null) mVanne.countDown();
        mServeur.stop(0);
    }

    void servir(String pChemin, String pTexte) {
        mFichiers.put(pChemin, pTexte.getBytes(StandardCharsets.UTF_8));
    }

    List<String> requetes() {
        // Copied under the list's lock so a test gets a stable snapshot while handler threads may
        // still be adding to it.
        synchronized (mRequetes) {
            return new ArrayList<>(mRequetes);
        }
    }

    @Override
    public void handle(HttpExchange pEchange) throws IOException {
        // The leading "/" is dropped so request paths match the keys of mFichiers, such as
        // "data/a.dat".
        String vChemin = pEchange.getRequestURI().getPath().substring(1);
        String vRange = pEchange.getRequestHeaders().getFirst("Range");
        // HEAD requests are logged too, prefixed by their method.
        mRequetes.add(pEchange.getRequestMethod() + " " + vChemin + (vRange != null ? " " + vRange : ""));
        byte[] vDonnees = mFichiers.get(vChemin);
        try {
            if (vDonnees == null) {
                pEchange.sendResponseHeaders(404, -1);
                return;
            }
            if (pEchange.getRequestMethod().equals("HEAD")) {
                pEchange.getResponseHeaders().set("Content-Length",
                        String.valueOf(mTaillesHead.getOrDefault(vChemin, (long) vDonnees.length)));
                pEchange.sendResponseHeaders(200, -1);
                return;
            }
            int vDebut = 0;
            if (vRange != null && !mIgnoreRange) {
                // Only the start of an open range is read. "bytes=5-" on a 10-byte file gives
                // start 5, Content-Range "bytes 5-9/10", status 206 and 5 bytes. A start at or
                // past the end, such as 6 on 6 bytes, gets 416 with no body.
                vDebut = Integer.parseInt(vRange.replaceAll("bytes=(\\d+)-.*", "$1"));
                if (vDebut >= vDonnees.length) {
                    pEchange.sendResponseHeaders(416, -1);
                    return;
                }
                pEchange.getResponseHeaders().set("Content-Range",
                        "bytes " + vDebut + "-" + (vDonnees.length - 1) + "/" + vDonnees.length);
            }
            // A start of 0 answers 200, which is also what a request gets when its Range is
            // ignored.
            pEchange.sendResponseHeaders(vDebut > 0 ? 206 : 200, vDonnees.length - vDebut);
            OutputStream vSortie = pEchange.getResponseBody();
            // Worked: from start 5 of 10 bytes the halfway point is 5 + 5 / 2 = 7, so 2 bytes go
            // out before the wait and 3 after.
            int vMoitie = vDebut + (vDonnees.length - vDebut) / 2;
            // Read once, so a test replacing mVanne mid-response does not change which latch this
            // response waits on.
            CountDownLatch vVanne = mVanne;
            if (vVanne != null) {
                vSortie.write(vDonnees, vDebut, vMoitie - vDebut);
                vSortie.flush();
                // The wait is capped at 30 seconds, after which the rest of the body is sent
                // anyway.
                vVanne.await(30, TimeUnit.SECONDS);
                vDebut = vMoitie;
            }
            vSortie.write(vDonnees, vDebut, vDonnees.length - vDebut);
        } catch (InterruptedException | IOException e) {
            // the client went away
        } finally {
            // Closing in finally ends the exchange on every path, including the 404, 416 and HEAD
            // returns.
            pEchange.close();
        }
    }
}
