/*
 * Sets up the Fresco image pipeline for the app. initialize builds a disk cache config, fixed
 * memory cache limits, a progressive JPEG policy, a cache key factory and a silent logging
 * delegate, and hands them to Fresco.initialize. It then registers a ComponentCallbacks2 on the
 * context that turns system trim levels into MemoryTrimType values for each trimmable in the
 * static memoryTrimListeners list, which is shared across calls. UserAgentInterceptor rewrites the
 * User-Agent header of each OkHttp request it handles, and SingletonCacheKeyFactory lazily creates
 * one shared factory. initialize has to run before Fresco loads any image, since Fresco.initialize
 * is the call that installs this configuration.
 */
package com.cyvabex.im.library.fresco;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;

import com.facebook.cache.common.CacheKey;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.common.logging.FLog;
import com.facebook.common.logging.LoggingDelegate;
import com.facebook.common.memory.MemoryTrimType;
import com.facebook.common.memory.MemoryTrimmable;
import com.facebook.common.memory.MemoryTrimmableRegistry;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.CountingMemoryCache;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.cache.ImageCacheStatsTracker;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.decoder.ProgressiveJpegConfig;
import com.facebook.imagepipeline.image.ImmutableQualityInfo;
import com.facebook.imagepipeline.image.QualityInfo;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.listener.RequestLoggingListener;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.cyvabex.im.main.app.AppEnv;
import com.cyvabex.im.util.StoragePaths;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FrescoConfig {

    /**
     * Read on each onTrimMemory call on the main thread; it is a plain ArrayList, so adding or
     * removing entries while a trim loop iterates it would throw ConcurrentModificationException.
     */
    static List<MemoryTrimmable> memoryTrimListeners = new ArrayList<>();

    /**
     * Overrides nothing, so keys are built exactly as DefaultCacheKeyFactory builds them.
     */
    public static class SingletonCacheKeyFactory extends DefaultCacheKeyFactory {
        private static SingletonCacheKeyFactory instance;

        protected SingletonCacheKeyFactory() {
        }

        /**
         * Creates the shared instance on first call; synchronized on the class so two threads
         * arriving first at once still get the same object.
         */
        public static synchronized DefaultCacheKeyFactory getInstance() {
            if (instance == null) {
                instance = new SingletonCacheKeyFactory();
            }
            return instance;
        }
    }

    static class UserAgentInterceptor implements Interceptor {

        private final String userAgent;

        /**
         * Removes characters 0x00-0x08, 0x0b-0x0c and 0x0e-0x1f, so a plain letters-only name
         * passes unchanged; a null argument throws NullPointerException here.
         */
        public UserAgentInterceptor(String userAgent) {
            // strip control characters that are not allowed in a header value
            this.userAgent = userAgent.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", "");
        }

        @Override
        public Response intercept(Interceptor.Chain chain) throws IOException {
            Request originalRequest = chain.request();
            Request requestWithUserAgent = null;
            try {
                // header() replaces any User-Agent already on the request rather than adding a
                // second one, and newBuilder keeps the rest of the request as it was.
                requestWithUserAgent = originalRequest.newBuilder().header("User-Agent", userAgent).build();
            } catch (Exception ex) {
            }
            return chain.proceed(requestWithUserAgent);
        }
    }

    public static void initialize(final Context context) {

        // Fresco drops to the low or very-low limit when free device storage runs short; 524288000
        // is 500 x 1024 x 1024 bytes, and the other two limits use the same scale.
        DiskCacheConfig mainDiskCacheConfig = DiskCacheConfig
                .newBuilder(AppEnv.getAppContext())
                .setBaseDirectoryPath(new File(StoragePaths.frescoCacheDir))
                .setBaseDirectoryName("Friendium")
                //磁盘缓存的最大值 500M
                .setMaxCacheSize(524288000L)
                //100M
                .setMaxCacheSizeOnLowDiskSpace(104857600L)
                //50M
                .setMaxCacheSizeOnVeryLowDiskSpace(52428800L)
                .setVersion(1)
                .build();

        OkHttpClient client = new OkHttpClient();

        Interceptor userAgentInterceptor = new UserAgentInterceptor("Friendium");
        client.interceptors().add(userAgentInterceptor);

        // The bitmap cache gets the full size and the encoded cache a quarter by integer division:
        // 40000000 gives 10000000, and 7 gives 1.
        final int imageCacheSize = StoragePaths.imageCacheSize;
        final int imageCacheLowSize = StoragePaths.imageCacheSize / 4;

        // The network fetcher is a ContactStore instance, downsampling lets decoding shrink images
        // toward the requested resize, and the stats tracker ignores every cache event.
        final ImagePipelineConfig.Builder builder = ImagePipelineConfig.newBuilder(context)
                .setNetworkFetcher(new com.cyvabex.im.library.fresco.ContactStore())
                .setMainDiskCacheConfig(mainDiskCacheConfig)
                .setDownsampleEnabled(true)
                .setImageCacheStatsTracker(new ImageCacheStatsTracker() {
                    @Override
                    public void onBitmapCacheHit(CacheKey cacheKey) {

                    }

                    @Override
                    public void onBitmapCacheMiss() {

                    }

                    @Override
                    public void onBitmapCachePut() {

                    }

                    @Override
                    public void onDiskCacheGetFail() {

                    }

                    @Override
                    public void onDiskCacheHit(CacheKey cacheKey) {

                    }

                    @Override
                    public void onDiskCacheMiss() {

                    }

                    @Override
                    public void onMemoryCacheHit(CacheKey cacheKey) {

                    }

                    @Override
                    public void onMemoryCacheMiss() {

                    }

                    @Override
                    public void onMemoryCachePut() {

                    }

                    @Override
                    public void onStagingAreaHit(CacheKey cacheKey) {

                    }

                    @Override
                    public void onStagingAreaMiss() {

                    }

                    @Override
                    public void registerBitmapMemoryCache(CountingMemoryCache<?, ?> countingMemoryCache) {

                    }

                    @Override
                    public void registerEncodedMemoryCache(CountingMemoryCache<?, ?> countingMemoryCache) {

                    }
                });

        // This registry ignores every trimmable registered with it. Trimming happens only through
        // memoryTrimListeners in onTrimMemory.
        builder.setMemoryTrimmableRegistry(new MemoryTrimmableRegistry() {
            @Override
            public void registerMemoryTrimmable(MemoryTrimmable trimmable) {
            }

            @Override
            public void unregisterMemoryTrimmable(MemoryTrimmable trimmable) {
            }
        });

        // The same value 6 is returned by getMinimumLoggingLevel below, and isLoggable compares
        // against it.
        FLog.setMinimumLoggingLevel(6);
        // Set before Fresco.initialize so the pipeline's own setup goes through it; every output
        // method is empty, so even messages at level 6 or above that pass isLoggable are dropped.
        FLog.setLoggingDelegate(new LoggingDelegate() {

            @Override
            public int getMinimumLoggingLevel() {
                return 6;
            }

            // Ignores its argument, so the minimum level stays 6 whatever a caller passes.
            @Override
            public void setMinimumLoggingLevel(int i) {
            }

            @Override
            public boolean isLoggable(int i) {
                return i >= getMinimumLoggingLevel();
            }

            @Override
            public void v(String TAG, String message) {
            }

            @Override
            public void v(String TAG, String message, Throwable t) {
            }

            @Override
            public void w(String TAG, String message) {

            }

            @Override
            public void w(String TAG, String message, Throwable t) {

            }

            @Override
            public void i(String TAG, String message) {

            }

            @Override
            public void i(String TAG, String message, Throwable t) {
            }

            @Override
            public void d(String TAG, String message) {
            }

            @Override
            public void d(String TAG, String message, Throwable t) {
            }

            @Override
            public void e(String TAG, String message) {
            }

            @Override
            public void e(String TAG, String message, Throwable t) {
            }

            @Override
            public void wtf(String TAG, String message) {
            }

            @Override
            public void wtf(String TAG, String message, Throwable t) {
            }

            @Override
            public void log(int priority, String TAG, String message) {
            }

        });

        // Arguments are max cache bytes, max entries, max eviction-queue bytes, max eviction-queue
        // entries and max single-entry bytes; with Integer.MAX_VALUE in the other slots, only the
        // byte totals effectively limit the cache.
        final MemoryCacheParams mBitmapParams = new MemoryCacheParams(
                imageCacheSize,
                Integer.MAX_VALUE,
                imageCacheSize,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);

        final MemoryCacheParams mEncodedParams = new MemoryCacheParams(
                imageCacheLowSize,
                Integer.MAX_VALUE,
                imageCacheLowSize,
                Integer.MAX_VALUE,
                Integer.MAX_VALUE);

        Set<RequestListener> listeners = new HashSet();
        listeners.add(new RequestLoggingListener());

        // Each supplier returns the same object on every get, so the memory limits stay fixed
        // after initialization.
        builder.setBitmapMemoryCacheParamsSupplier(new Supplier() {
                    @Override
                    public MemoryCacheParams get() {
                        return mBitmapParams;
                    }
                }).setEncodedMemoryCacheParamsSupplier(new Supplier() {
                    @Override
                    public Object get() {
                        return mEncodedParams;
                    }
                }).setProgressiveJpegConfig(new ProgressiveJpegConfig() {
                    // Scans numbered 5 and later are reported as good enough, and no scan is
                    // reported as full quality.
                    @Override
                    public QualityInfo getQualityInfo(int i) {
                        return ImmutableQualityInfo.of(i, i >= 5, false);
                    }

                    // Decodes every second scan: after scan 1 the next is 3, then 5, so about half
                    // the intermediate decodes are skipped.
                    @Override
                    public int getNextScanNumberToDecode(int scanNumber) {
                        return scanNumber + 2;
                    }
                }).setRequestListeners(listeners)
                .setCacheKeyFactory(new SingletonCacheKeyFactory())
                .setIsPrefetchEnabledSupplier(new Supplier() {
                    // Prefetching stays enabled because isPrefetchEnabled is a constant true.
                    public Boolean get() {
                        return isPrefetchEnabled();
                    }

                    public Boolean isPrefetchEnabled() {
                        return true;
                    }
                });

        // Builds and installs the config; the trim callback below is registered only once the
        // pipeline exists.
        Fresco.initialize(context, builder.build());

        context.registerComponentCallbacks(new ComponentCallbacks2() {
            @Override
            public void onConfigurationChanged(Configuration newConfig) {
                //当前手机界面在横竖屏切换时执行此回调
            }

            @Override
            public void onLowMemory() {
            }

            @Override
            public void onTrimMemory(int level) {
                // UI_HIDDEN maps to OnAppBackgrounded, BACKGROUND to
                // OnSystemLowMemoryWhileAppInBackground, and RUNNING_LOW or RUNNING_CRITICAL to
                // OnSystemLowMemoryWhileAppInForeground; any other level, such as
                // TRIM_MEMORY_COMPLETE, trims nothing, and an empty list makes every case a no-op.
                switch (level) {
                    case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
                        if (memoryTrimListeners.size() > 0) {
                            for (MemoryTrimmable trimListener: memoryTrimListeners) {
                                trimListener.trim(MemoryTrimType.OnAppBackgrounded);
                            }
                        }
                        break;

                    case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
                        if (memoryTrimListeners.size() > 0) {
                            for (MemoryTrimmable trimListener: memoryTrimListeners) {
                                trimListener.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInBackground);
                            }
                        }
                        break;

                    // Both running levels fall through to one branch, so low and critical
                    // foreground pressure trigger the same trim.
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
                    case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
                        if (memoryTrimListeners.size() > 0) {
                            for (MemoryTrimmable trimListener: memoryTrimListeners) {
                                trimListener.trim(MemoryTrimType.OnSystemLowMemoryWhileAppInForeground);
                            }
                        }
                        break;

                }

            }
        });

    }

}
