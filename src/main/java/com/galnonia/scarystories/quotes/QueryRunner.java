package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.database.StoryDao;

/**
 * The quote list's queries. A repository's runner (built with its StoryDao) takes tasks through
 * submit() and runs each task's query on that StoryDao, which answers on the database thread.
 * Built with an index and a callback, a QueryRunner is itself a task: 6, the favourite stories.
 */
public class QueryRunner {

    private final StoryDao dao;
    protected final QuotesResultCallback callback;

    public QueryRunner(StoryDao dao) {
        this.dao = dao;
        this.callback = null;
    }

    public QueryRunner(int index, QuotesResultCallback callback) {
        this.dao = null;
        this.callback = callback;
    }

    public void submit(QueryRunner task) {
        task.run(dao);
    }

    protected void run(StoryDao dao) {
        dao.getFavouriteStories(callback);
    }
}
