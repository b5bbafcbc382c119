package com.galnonia.scarystories.quotes;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.galnonia.scarystories.activities.MainActivity;
import com.galnonia.scarystories.activities.QuotePreviewActivity;
import com.galnonia.scarystories.activities.TextQuotesListActivity;
import com.galnonia.scarystories.adapters.OnItemClickListener;
import com.galnonia.scarystories.database.StoryDao;
import com.galnonia.scarystories.helpers.Utils;
import com.galnonia.scarystories.models.StoryDetails;

/**
 * The quote list's stories. Built with a context it is the repository: the StoryDao over the
 * stories database and the runner its queries are submitted to. Built with an index (1) and the
 * list it is the list's row listener: a tapped story is drawn, heading and text on its row's
 * background, as MainActivity.previewBitmap, and QuotePreviewActivity opens with it.
 */
public class QuoteRepository implements OnItemClickListener {

    /** Pictures are drawn this many pixels wide; as tall as the story needs. */
    static final int PICTURE_WIDTH = 1080;

    public final QueryRunner queryRunner;
    private final StoryDao dao;
    private final TextQuotesListActivity activity;

    public QuoteRepository(Context context) {
        this.dao = new StoryDao(context);
        this.queryRunner = new QueryRunner(dao);
        this.activity = null;
    }

    public QuoteRepository(int index, TextQuotesListActivity activity) {
        this.dao = null;
        this.queryRunner = null;
        this.activity = activity;
    }

    public void close() {
        dao.close();
    }

    @Override
    public void onItemClick(View view, int position) {
        try {
            StoryDetails story = MainActivity.quotesList.get(position);
            TextView picture = new TextView(activity);
            picture.setText(story.getAuthor() + "\n\n" + Html.fromHtml(story.getTitle()));
            picture.setTextSize(TypedValue.COMPLEX_UNIT_PX, 44);
            picture.setPadding(64, 64, 64, 64);
            picture.setBackgroundResource(Utils.getThemeColor(story.backgroundId));
            picture.setTextColor(activity.getResources().getColor(Utils.getThemeTextColor(story.backgroundId)));
            picture.measure(View.MeasureSpec.makeMeasureSpec(PICTURE_WIDTH, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            picture.layout(0, 0, PICTURE_WIDTH, picture.getMeasuredHeight());
            Bitmap bitmap = Bitmap.createBitmap(PICTURE_WIDTH, picture.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            picture.draw(new Canvas(bitmap));
            MainActivity.previewBitmap = bitmap;

            Intent intent = new Intent(activity, QuotePreviewActivity.class);
            intent.putExtra("FROM", activity.screenTag);
            activity.startActivity(intent);
        } catch (Exception e) {
            Utils.logException(e);
        }
    }
}
