// Stand-in for FirebaseUI's FirebaseImageLoader: a Glide ModelLoader that reads a StorageReference's bytes.
package com.firebase.ui.storage.images;

import android.support.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;
import com.bumptech.glide.signature.ObjectKey;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader implements ModelLoader<StorageReference, InputStream> {

    public static class Factory implements ModelLoaderFactory<StorageReference, InputStream> {

        @NonNull
        @Override
        public ModelLoader<StorageReference, InputStream> build(@NonNull MultiModelLoaderFactory factory) {
            return new FirebaseImageLoader();
        }

        @Override
        public void teardown() {
        }
    }

    @Override
    public LoadData<InputStream> buildLoadData(@NonNull StorageReference reference, int width, int height,
                                               @NonNull Options options) {
        return new LoadData<>(new ObjectKey(reference), new StorageFetcher(reference));
    }

    @Override
    public boolean handles(@NonNull StorageReference reference) {
        return true;
    }

    private static class StorageFetcher implements DataFetcher<InputStream> {

        private final StorageReference reference;

        StorageFetcher(StorageReference reference) {
            this.reference = reference;
        }

        @Override
        public void loadData(@NonNull Priority priority, @NonNull DataCallback<? super InputStream> callback) {
            byte[] bytes;
            try {
                // Unlike FirebaseUI, whose fetcher streams the object with getStream and answers
                // from the task's listeners, this stub reads every byte into memory and waits on
                // the calling thread.
                Task<byte[]> task = reference.getBytes(Long.MAX_VALUE);
                // Wait only for an unfinished task: Tasks.await refuses the main thread even for a finished one.
                if (!task.isComplete()) {
                    Tasks.await(task);
                }
                if (!task.isSuccessful()) {
                    Exception e = task.getException();
                    callback.onLoadFailed(e != null ? e : new IOException("Download cancelled: " + reference));
                    return;
                }
                bytes = task.getResult();
            } catch (Exception e) {
                callback.onLoadFailed(e);
                return;
            }
            callback.onDataReady(new ByteArrayInputStream(bytes));
        }

        @Override
        public void cleanup() {
        }

        /**
         * Empty in this stub, whereas FirebaseUI's fetcher cancels a download that is still in
         * progress.
         */
        @Override
        public void cancel() {
        }

        @NonNull
        @Override
        public Class<InputStream> getDataClass() {
            return InputStream.class;
        }

        @NonNull
        @Override
        public DataSource getDataSource() {
            return DataSource.REMOTE;
        }
    }
}
