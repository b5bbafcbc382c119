package com.galnonia.scarystories.quotes;

import com.galnonia.scarystories.database.StoryDao;

/**
 * One category's stories (type 22, the story categories), submitted to the repository's runner:
 * StoryDao downloads and caches them when none are stored.
 */
public class CategoryQueryTask extends QueryRunner {

    private final String categoryId;

    public CategoryQueryTask(QuoteRepository repository, String categoryId,
                             QuotesResultCallback callback, int typeId) {
        super(typeId, callback);
        this.categoryId = categoryId;
    }

    @Override
    protected void run(StoryDao dao) {
        dao.getStoriesByCategory(categoryId, callback);
    }
}
