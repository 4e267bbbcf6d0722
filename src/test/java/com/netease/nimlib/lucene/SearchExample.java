/*
 * Maps each session key back to its raw id, so the per-session search can be run for every session
 * found. Every message goes in as P2P. A line without a tab is skipped, and split's limit of 2
 * keeps any further tabs in the text.
 */
package com.netease.nimlib.lucene;

import static com.netease.nimlib.sdk.msg.constant.SessionTypeEnum.P2P;

import com.netease.nimlib.sdk.search.model.MsgIndexRecord;
import com.netease.nimlib.search.model.NIMIndexRecord;
import com.netease.nimlib.search.util.SearchUtils;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: loads Plugin as the host does, syncs the messages of -Dmessages (session id, a tab,
 * the text, one a line) and prints what -Dkeyword finds. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchExample {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void run() throws Exception {
        Host host = new Host(folder.getRoot());
        Map<String, String> sessions = new HashMap<>();
        // The messages property must name a UTF-8 file; without it Paths.get gets null and throws.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("messages")), StandardCharsets.UTF_8)) {
            String[] parts = line.split("\t", 2);
            if (parts.length == 2) {
                host.insert(P2P, parts[0], parts[1]);
                // Built the way SearchUtils builds record.id, so newest.id finds the raw id below;
                // a later line of the same session writes the same entry again.
                sessions.put(SearchUtils.buildSessionKey(P2P, parts[0]), parts[0]);
            }
        }
        host.listener().onReady();
        host.runIndexThread();

        String keyword = System.getProperty("keyword");
        // limit 0 returns every matching session.
        for (MsgIndexRecord session : host.service.searchAllSessionBlock(keyword, 0)) {
            NIMIndexRecord newest = session.getRecord();
            String sessionId = sessions.get(newest.id);
            System.out.println(sessionId + ": " + newest.count + " hit(s), newest: " + newest.content);
            for (MsgIndexRecord hit : host.service.searchSessionBlock(keyword, P2P, sessionId)) {
                System.out.println("    #" + hit.getRecord().dataid + " " + hit.getRecord().content);
            }
        }
        // Stops the plugin, which ends its index.
        host.plugin.stop(host.context);
    }
}
