// Stand-in for FirebaseUI Storage's FirebaseImageLoader: lets Glide load a StorageReference by
// getting its bytes (StorageReference.getBytes) on Glide's background thread.
package com.firebase.ui.storage.images;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    /** Images larger than this fail to load. */
    private static final long MAX_IMAGE_BYTES = 16L * 1024 * 1024;

    @Override
    public LoadData<InputStream> buildLoadData(StorageReference reference, int width, int height, Options options) {
        return new LoadData<>(new ObjectKey(reference), new StorageFetcher(reference));
    }

    @Override
    public boolean handles(StorageReference reference) {
        return true;
    }

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {

        @Override
        public ModelLoader<StorageReference, InputStream> build(MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    private static class StorageFetcher implements DataFetcher<InputStream> {

        private final StorageReference reference;

        StorageFetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super InputStream> callback) {
            try {
                byte[] bytes = Tasks.await(reference.getBytes(MAX_IMAGE_BYTES));
                callback.onDataReady(new ByteArrayInputStream(bytes));
            } catch (ExecutionException e) {
                callback.onLoadFailed(e.getCause() instanceof Exception ? (Exception) e.getCause() : e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                callback.onLoadFailed(e);
            }
        }

        @Override
        public void cleanup() {
        }

        /**
         * Empty here, so a load that Glide cancels still runs to its end; FirebaseUI's fetcher
         * cancels its running stream task.
         */
        @Override
        public void cancel() {
        }

        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
