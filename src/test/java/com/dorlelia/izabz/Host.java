package com.dorlelia.izabz;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Plays the system's part for the services that the app starts and binds, which Robolectric only
 * records: one instance per service, each recorded start handed to it, bound services connected,
 * and the loopers idled. The device's media part is the host's too: media info for every data
 * source, mounted external storage, the media store ({@link MediaStand}) and the metadata reader
 * ({@link MediaTags}).
 */
final class Host {

    static final int TRACK_MILLIS = 3000;

    final Application app = RuntimeEnvironment.getApplication();
    final MediaStand media;
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    Host() {
        // A new process each test: the broadcast manager and cache maps of an earlier test's app go.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheRegistry", null);
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        media = Robolectric.setupContentProvider(MediaStand.class, MediaStore.AUTHORITY);
        // The audio service is bound with several actions, the cache service with its plain intent.
        Intent audio = new Intent(app, AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(audio.getComponent(),
                service(AudioService.class).onBind(audio));
        Intent cache = new Intent(app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).onBind(cache));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            services.put(cls, controller);
        }
        return (T) controller.get();
    }

    /** Hands every recorded start to its service and idles, until nothing more happens. */
    void run() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
            }
        } while (intent != null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the next recorded start to its service and returns while its worker runs. */
    void startNoWait() {
        Intent intent = shadowOf(app).getNextStartedService();
        service(serviceClass(intent)).onStartCommand(intent, 0, ++startId);
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    void start(Intent intent) {
        Class<? extends Service> cls = serviceClass(intent);
        // Robolectric records binds as starts too: the cache service is bound with a plain intent,
        // and every start of it names an action.
        if (cls == AudioCacheService.class && intent.getAction() == null) {
            return;
        }
        Service service = service(cls);
        service.onStartCommand(intent, 0, ++startId);
        if (service instanceof IntentService) {
            Looper looper = ReflectionHelpers.getField(service, "mServiceLooper");
            shadowOf(looper).idle();
            if (shadowOf(service).isStoppedBySelf()) {
                services.remove(cls).destroy();
            }
        }
    }

    /** Runs the app and waits, about 10 s of real time for its worker threads, until the condition holds. */
    void waitFor(BooleanSupplier condition) {
        for (int tries = 0; ; tries++) {
            run();
            if (condition.getAsBoolean()) {
                return;
            }
            if (tries == 500) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The texts of the visible text views under a view, in layout order. */
    static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }

    /** Lays out a recycler's rows so they can be read and tapped. */
    static void layout(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 360, 640);
    }

    static View row(RecyclerView recycler, int index) {
        layout(recycler.getRootView());
        return recycler.getLayoutManager().findViewByPosition(index);
    }

    /** Managed dialogs as the platform keeps them: dismissed when removed, saved and restored. */
    @Implements(Activity.class)
    public static class PlatformDialogs extends ShadowActivity {
        @ForType(Activity.class)
        interface Platform {
            @Direct boolean showDialog(int id, Bundle args);
            @Direct void dismissDialog(int id);
            @Direct void removeDialog(int id);
        }

        @Implementation @Override protected boolean showDialog(int id, Bundle args) {
            return reflector(Platform.class, realActivity).showDialog(id, args);
        }
        @Implementation @Override protected void dismissDialog(int id) {
            reflector(Platform.class, realActivity).dismissDialog(id);
        }
        @Implementation @Override protected void removeDialog(int id) {
            reflector(Platform.class, realActivity).removeDialog(id);
        }
    }

    /** The system's media store: keeps inserted files, removes them on delete, and answers their type. */
    public static class MediaStand extends ContentProvider {
        final Map<Uri, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            Uri item = ContentUris.withAppendedId(uri, files.size() + 1);
            files.put(item, new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return item;
        }
        @Override public String getType(Uri uri) { return "audio/x-wav"; }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                return ParcelFileDescriptor.open(files.get(ContentProvider.getUriWithoutUserId(uri)), ParcelFileDescriptor.parseMode(mode));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        @Override public int delete(Uri u, String s, String[] a) {
            File file = files.remove(u);
            if (file == null) {
                return 0;
            }
            file.delete();
            return 1;
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * The device's metadata reader: answers the tags of a WAV file's RIFF LIST/INFO chunk (INAM,
     * IART, IPRD, ICRD), read from the source that the app hands it. A source that can't be read
     * throws, as the platform's does.
     */
    @Implements(MediaMetadataRetriever.class)
    public static class MediaTags extends ShadowMediaMetadataRetriever {
        private static final String[] IDS = {"INAM", "IART", "IPRD", "ICRD"};
        private static final int[] KEYS = {MediaMetadataRetriever.METADATA_KEY_TITLE, MediaMetadataRetriever.METADATA_KEY_ARTIST,
                MediaMetadataRetriever.METADATA_KEY_ALBUM, MediaMetadataRetriever.METADATA_KEY_YEAR};
        private final Map<Integer, String> tags = new HashMap<>();

        @Implementation @Override protected void setDataSource(FileDescriptor fd, long offset, long length) {
            super.setDataSource(fd, offset, length);
            // The descriptor is the app's: read at the offset without moving or closing it.
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer file = ByteBuffer.allocate((int) length);
            try {
                while (file.hasRemaining() && channel.read(file, offset + file.position()) > 0) {
                }
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
            read(file);
        }

        @Implementation @Override protected void setDataSource(String url, Map<String, String> headers) {
            super.setDataSource(url, headers);
            try (InputStream in = new URL(url).openStream()) {
                read(ByteBuffer.wrap(in.readAllBytes()));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }

        private void read(ByteBuffer file) {
            file.order(ByteOrder.LITTLE_ENDIAN).position(12); // past "RIFF", its size and "WAVE"
            while (file.remaining() >= 8) {
                String id = fourCc(file);
                int size = file.getInt();
                int end = Math.min(file.limit(), file.position() + size + (size & 1));
                if (id.equals("LIST") && size >= 4 && fourCc(file).equals("INFO")) {
                    while (end - file.position() >= 8) {
                        String tag = fourCc(file);
                        byte[] text = new byte[Math.min(file.getInt(), end - file.position())];
                        file.get(text);
                        file.position(Math.min(end, file.position() + (text.length & 1)));
                        for (int i = 0; i < IDS.length; i++) {
                            if (IDS[i].equals(tag)) {
                                tags.put(KEYS[i], new String(text, StandardCharsets.UTF_8).replaceAll("\\u0000+$", ""));
                            }
                        }
                    }
                }
                file.position(end);
            }
        }

        private static String fourCc(ByteBuffer file) {
            byte[] id = new byte[4];
            file.get(id);
            return new String(id, StandardCharsets.US_ASCII);
        }

        @Implementation @Override protected String extractMetadata(int key) {
            return tags.get(key);
        }
    }
}
