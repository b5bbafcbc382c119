package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.database.StoryDao;

/**
 * Stories in random order: at most limit of them (Random, index 2), or all of them (Short, whose
 * callback keeps the short ones).
 */
public class QuoteQueryTask extends QueryRunner {

    private final int limit;

    public QuoteQueryTask(int limit, QuotesResultCallback callback, int index) {
        super(index, callback);
        this.limit = limit;
    }

    public QuoteQueryTask(QuotesResultCallback callback) {
        this(-1, callback, 0);
    }

    @Override
    protected void run(StoryDao dao) {
        dao.getRandomStories(limit, callback);
    }
}
