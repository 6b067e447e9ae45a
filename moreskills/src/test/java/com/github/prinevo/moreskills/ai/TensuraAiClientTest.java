package com.github.prinevo.moreskills.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.github.prinevo.moreskills.TestGame;
import org.junit.jupiter.api.Test;

class TensuraAiClientTest {
    static {
        // TestGame starts the stand-in chat server and points TensuraAiConfig at it before the config is loaded.
        TestGame.CHAT.baseUrl();
    }

    @Test
    void replyIsBuiltFromTheQuestionAndContext() throws Exception {
        assertEquals(TestGame.CHAT.baseUrl(), TensuraAiConfig.CHAT_BASE_URL);
        String answer = TensuraAiClient.askGroq("Who is Veldora?", "Records:\nTitle: Veldora Tempest\nThe Storm Dragon.");
        assertEquals("Answer (llama-3.1-8b-instant): you asked \"Who is Veldora?\". Title: Veldora Tempest", answer);
    }

    @Test
    void aNon200ReplyBecomesTheErrorTextTheCommandShows() throws Exception {
        // The stand-in server answers 400 to a request it cannot read (here: a user message without content).
        assertEquals("Raphael: External thought circuit failed. HTTP 400", TensuraAiClient.askGroq(null, "Title: X"));
    }
}
