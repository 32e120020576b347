/*
 * Keeps an in-memory HNSW nearest-neighbour index of 1024-value image features, plus two SKU maps
 * (dynamic and fixed) that cap how many feature ids each SKU may hold. init reads those caps from
 * fs.ini and may create a collector. loadIndex must run before the other methods: it builds the
 * index and fills both maps, from database records or from a picture directory. The add, remove,
 * rename, delete and clear methods edit the maps and the index, and some of them also edit the
 * database. search asks the index for 72 neighbours and either lists distinct SKUs in distance
 * order or runs the candidates through three filters; collectHardCases reuses the last search's
 * results.
 */
package com.welrarex.middleware.core;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import com.github.jelmerk.knn.DistanceFunctions;
import com.github.jelmerk.knn.SearchResult;
import com.github.jelmerk.knn.hnsw.HnswIndex;
import com.welrarex.middleware.Middleware;
import com.welrarex.middleware.bean.CollectBean;
import com.welrarex.middleware.bean.FeatureInfo;
import com.welrarex.middleware.bean.FeatureItem;
import com.welrarex.middleware.bean.PictureInfo;
import com.welrarex.middleware.callback.MiddlewareCallback;
import com.welrarex.middleware.collect.Collector;
import com.welrarex.middleware.database.FeatureDatabase;
import com.welrarex.middleware.database.FeatureLoader;
import com.welrarex.middleware.utils.FileUtils;
import com.welrarex.middleware.utils.SystemInfoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

public class FeatureSearcher {
    private static String logTag = "FeatureSearch";
    /**
     * Static, so the values init reads from fs.ini apply to every instance; loadIndex also uses
     * both caps to size the index.
     */
    public static int dynamicCount = 20;  //动态库每个SKU缓存图片个数
    public static int fixedCount = 10;    //固定库每个SKU缓存图片个数
    /**
     * Set only after addAll succeeds in loadIndex; getFeatureCount and getSkuCount report 0 until
     * then.
     */
    private boolean loaded = false;
    /**
     * Items are keyed by their String id; the index is built once, with removal enabled so that
     * addFeature, removeSku and the others can drop items.
     */
    private HnswIndex<String, float[], FeatureItem, Float> hnswIndex;
    /**
     * SKU to feature ids, ordered by FeatureInfo.comparator; null until loadIndex replaces it, and
     * addFeature evicts first() once a set is full.
     */
    private Map<String, SortedSet<FeatureInfo.Info>> dynamicSkuMap;
    private Map<String, SortedSet<FeatureInfo.Info>> fixedSkuMap;
    private Collector collector;

    /**
     * Each filter holds state during a single search call; search resets all three at its end.
     */
    private SureMatchFilter firstFilter = new SureMatchFilter();
    private VoteFilter secondFilter = new VoteFilter(8);
    private FallbackFilter thirdFilter = new FallbackFilter();
    /**
     * Created on the first search that runs while a collector exists; holds only the most recent
     * result list.
     */
    private List<SearchResult<FeatureItem, Float>> lastSearchResults = null;

    public FeatureSearcher() {
    }

    public void init(Context context) {
        //读取fs.ini配置文件中Dynamic和Fixed参数
        List<String> list = FileUtils.readLines(new File(context.getExternalFilesDir(null), "fs.ini"));
        if (list != null) {
            for (String line : list) {
                // Spaces are removed and the text is uppercased, so " dynamic = 30" becomes
                // DYNAMIC=30 and sets dynamicCount to 30; a value that is not a number throws
                // NumberFormatException out of init.
                line = line.replace(" ", "").toUpperCase();
                int index;
                if ((index = line.indexOf("DYNAMIC=")) >= 0) {
                    dynamicCount = Integer.parseInt(line.substring(index + "DYNAMIC=".length()));
                } else if ((index = line.indexOf("FIXED=")) >= 0) {
                    fixedCount = Integer.parseInt(line.substring(index + "FIXED=".length()));
                }
            }
        }

        FeatureDatabase.getInstance().cleanStale();

        // Without a collector, search stores no results and collectHardCases does nothing.
        if (ModelManager.getInstance().isDataCollectionEnabled()) {
            collector = Collector.getCollector(context);
        }

        Log.e(logTag, String.format("Dynamic=%d, Fixed=%d", dynamicCount, fixedCount));
    }

    /**
     * Clears the feature and picture tables, then treats each subdirectory name as a SKU and each
     * file inside it as one picture; a picture whose extraction fails is skipped, and the database
     * row id becomes the item id.
     */
    private FeatureInfo loadFeaturesFromDirectory() {
        FeatureDatabase.getInstance().clearFeatures();
        FeatureDatabase.getInstance().clearPictures();
        FeatureInfo featureInfo = new FeatureInfo();
        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        File root = middleware.getContext().getExternalFilesDir("middleware_picture");
        if (root.exists()) {
            File[] goodsDirs = root.listFiles();
            if (goodsDirs != null) {
                for (File goodsDir : goodsDirs) {
                    File[] pictures = goodsDir.listFiles();
                    if (pictures != null) {
                        for (File picture : pictures) {
                            float[] feature = new float[1024];
                            if (middleware.extractFeature(feature, picture.getPath())) {
                                StringBuilder builder = new StringBuilder();
                                for (int i = 0; i < feature.length; i++) {
                                    if (i > 0)
                                        builder.append(",");
                                    //保留小数点后六位
                                    feature[i] = Math.round(feature[i] * 1000000f) / 1000000f;
                                    builder.append(feature[i]);
                                }
                                // A file name containing "HQ" gets angle 1 and any other gets 0;
                                // the value goes to both the database row and FeatureInfo.add.
                                float angle = picture.getName().contains("HQ") ? 1 : 0;
                                long rid = FeatureDatabase.getInstance().addFeature(goodsDir.getName(), picture.getPath(), builder.toString(), angle);
                                featureInfo.add(new FeatureItem(goodsDir.getName(), feature, String.valueOf(rid)), angle);
                            }
                        }
                    }
                }
            }
        }
        return featureInfo;
    }

    /**
     * With update true, only the records from getPictures(true) are re-extracted into an empty
     * FeatureInfo; otherwise FeatureLoader's result is the base and the getPictures(false) records
     * are extracted on top. Each feature is written back with the latest model version, and a
     * record whose file is missing is deleted. callback must be non-null.
     */
    private FeatureInfo loadFeaturesFromDatabase(boolean update, MiddlewareCallback callback) {
        List<PictureInfo> records;
        FeatureInfo featureInfo;
        if (update) {
            records = FeatureDatabase.getInstance().getPictures(true);
            featureInfo = new FeatureInfo();
        } else {
            records = FeatureDatabase.getInstance().getPictures(false);
            FeatureLoader loader = new FeatureLoader();
            featureInfo = loader.load(callback);
        }

        LogcatManager.getInstance().printLogcat(logTag + " update record size = %d", records.size());

        MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
        int version = ModelManager.getInstance().getLatestVersion();
        //依次加载特征数据
        for (int i = 0; i < records.size(); i++) {
            PictureInfo record = records.get(i);
            File image = new File(record.getPath());
            if (image.exists()) {
                float[] feature = new float[1024];
                if (middleware.extractFeature(feature, image.getPath())) {
                    StringBuilder builder = new StringBuilder();
                    for (int j = 0; j < feature.length; j++) {
                        if (j > 0)
                            builder.append(",");
                        //保留小数点后六位
                        feature[j] = Math.round(feature[j] * 1000000f) / 1000000f;
                        builder.append(feature[j]);
                    }
                    FeatureDatabase.getInstance().updateFeature(record.getId(), builder.toString(), version);
                    featureInfo.add(new FeatureItem(record.getSku(), feature, record.getId()), record.getAngle());
                }
            } else {
                FeatureDatabase.getInstance().removeById(record.getId());
                Log.e(logTag, image.getName() + " not exists,delete");
            }
            // Runs for missing files too, so the last call reports (size-1, size).
            callback.notifyUpgradeProgress(i, records.size());
        }
        return featureInfo;
    }

    /**
     * dataSource 0 reads from the database and any other value reads from the picture directory.
     * Returns loaded, which stays true from an earlier load even if this addAll is interrupted.
     */
    public boolean loadIndex(boolean update, int dataSource, MiddlewareCallback callback) {
        LogcatManager.getInstance().printLogcat("features loading...");
        FeatureInfo featureInfo;
        if (hnswIndex == null) {
            int dimensions = 1024;
            // With the defaults this is (20+10)*2000 = 60000 items; because the index is built
            // only once, changing the counts later does not resize it.
            int maxItemCount = (dynamicCount + fixedCount) * 2000;
            int withM = 16;
            int withEf = 200;
            int withEfConstruction = 200;

            LogcatManager.getInstance().printLogcat("dimensions=%d, maxItemCount=%d,withM=%d,withEf=%d,withEfConstruction=%d",
                    dimensions, maxItemCount, withM, withEf, withEfConstruction);

            // Cosine distance, where smaller means closer; the thresholds in search are distances.
            hnswIndex = HnswIndex.newBuilder(dimensions, DistanceFunctions.FLOAT_COSINE_DISTANCE, maxItemCount)
                    .withM(withM).withEf(withEf).withEfConstruction(withEfConstruction).withRemoveEnabled().build();
        }

        // A full (non-update) load first updates the model version stored in the database.
        if (!update) {
            FeatureDatabase.getInstance().updateModelVersion();
        }

        if (dataSource == 0) {
            featureInfo = loadFeaturesFromDatabase(update, callback);
        } else {
            featureInfo = loadFeaturesFromDirectory();
        }

        // Both maps are replaced outright by those built in this load.
        dynamicSkuMap = featureInfo.getDynamicMap();
        fixedSkuMap = featureInfo.getFixedMap();

        LogcatManager.getInstance().printLogcat("dynamicMap sku count %d", dynamicSkuMap.size());
        LogcatManager.getInstance().printLogcat("fixedMap sku count %d", fixedSkuMap.size());

        try {
            // Adds items using one thread per processor and reports progress to callback every
            // 1000 items; on InterruptedException, loaded keeps its previous value.
            hnswIndex.addAll(featureInfo.items, Runtime.getRuntime().availableProcessors(), callback, 1000);
            loaded = true;
        } catch (InterruptedException e) {
            LogcatManager.getInstance().printLogcat("features load exception %s", e.getMessage());
        }

        return loaded;
    }

    /**
     * Valid only after loadIndex, since both maps are null before it.
     */
    public boolean containsSku(String sku) {
        return dynamicSkuMap.containsKey(sku) || fixedSkuMap.containsKey(sku);
    }

    /**
     * Chooses the map and cap by fixed. A new SKU gets a new set; below the cap the id is simply
     * added. At the cap, first() is removed from the set, the index and the database before the
     * new id goes in. For example, with dynamicCount 20 and 20 ids held, the size stays 20. The
     * item is flagged dynamic before it is indexed, and search weights by that flag.
     */
    public void addFeature(FeatureItem item, boolean fixed) {
        Map<String, SortedSet<FeatureInfo.Info>> skuMap = fixed ? fixedSkuMap : dynamicSkuMap;
        int MAX = fixed ? fixedCount : dynamicCount;
        SortedSet<FeatureInfo.Info> infos = skuMap.get(item.getSku());
        FeatureInfo.Info info = new FeatureInfo.Info();
        info.id = item.getId();
        info.score = 0;
        if (infos == null) {
            infos = new TreeSet<>(FeatureInfo.comparator);
            infos.add(info);
            skuMap.put(item.getSku(), infos);
        } else if (infos.size() < MAX) {
            infos.add(info);
        } else {
            //超过上限时删除排序最前的一个
            FeatureInfo.Info del = infos.first();
            infos.remove(del);
            hnswIndex.remove(del.id, 0);

            FeatureDatabase.getInstance().removeFeature(del.id);

            infos.add(info);  //底层使用TreeMap，无需再次排序
            Log.e(logTag, String.format("del %s, add %s", del.id, item.getId()));
        }
        item.setDynamic(!fixed);
        // The add result is only logged; the map entry was already updated.
        boolean ret = hnswIndex.add(item);
        LogcatManager.getInstance().printLogcat("addFeature " + item.getId() + ", " + ret);
    }

    /**
     * Drops the SKU from both maps and every id it held from the index; no database rows are
     * touched here.
     */
    public void removeSku(String sku) {
        SortedSet<FeatureInfo.Info> infos = dynamicSkuMap.remove(sku);
        if (infos != null) {
            for (FeatureInfo.Info info : infos) {
                hnswIndex.remove(info.id, 0);
            }
        }

        infos = fixedSkuMap.remove(sku);
        if (infos != null) {
            for (FeatureInfo.Info info : infos) {
                hnswIndex.remove(info.id, 0);
            }
        }

        LogcatManager.getInstance().printLogcat("remove feature %s", sku);
    }

    /**
     * Returns false only when the new SKU already exists; an unknown oldSku changes nothing yet
     * still returns true. The database is updated for each map the SKU was in, and the indexed
     * items are renamed in place so that search returns the new name.
     */
    public boolean renameSku(String sku, String oldSku) {
        if (dynamicSkuMap.containsKey(sku) || fixedSkuMap.containsKey(sku))  //新SKU已存在时直接返回
            return false;

        SortedSet<FeatureInfo.Info> dynamic = dynamicSkuMap.remove(oldSku);
        SortedSet<FeatureInfo.Info> fixed = fixedSkuMap.remove(oldSku);
        if (dynamic != null || fixed != null) {
            if (dynamic != null) {
                dynamicSkuMap.put(sku, dynamic);
                FeatureDatabase.getInstance().updatePlu(sku, oldSku, false);
            }

            if (fixed != null) {
                fixedSkuMap.put(sku, fixed);
                FeatureDatabase.getInstance().updatePlu(sku, oldSku, true);
            }

            for (FeatureItem item : hnswIndex.items()) {
                if (TextUtils.equals(item.getSku(), oldSku))
                    item.setSku(sku);
            }
        }
        return true;
    }

    /**
     * Checks only the dynamic map, and removes at most the one id the database returns for the
     * SKU. The picture path is looked up before the row is deleted. Returning right after
     * infos.remove avoids the for-each continuing over a set that has just been modified.
     */
    public boolean deleteFeature(String sku) {
        SortedSet<FeatureInfo.Info> infos = dynamicSkuMap.get(sku);
        if (infos != null) {
            String fid = FeatureDatabase.getInstance().getFeatureByPlu(sku);
            if (!TextUtils.isEmpty(fid)) {
                for (FeatureInfo.Info info : infos) {
                    if (TextUtils.equals(fid, info.id)) {
                        infos.remove(info);
                        FileUtils.deleteFile(FeatureDatabase.getInstance().getPathByFid(info.id));
                        FeatureDatabase.getInstance().removeById(fid);
                        hnswIndex.remove(info.id, 0);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Empties both maps and the index but leaves the database and the loaded flag as they are.
     */
    public void clearAll() {
        LogcatManager.getInstance().printLogcat("remove all feature");
        fixedSkuMap.clear();
        dynamicSkuMap.clear();
        for (FeatureItem item : hnswIndex.items()) {
            hnswIndex.remove(item.id(), 0);
        }
    }

    public boolean isLoaded() {
        return loaded;
    }

    public int getFeatureCount() {
        return loaded ? hnswIndex.size() : 0;
    }

    public int getSkuCount() {
        return loaded ? dynamicSkuMap.size() + fixedSkuMap.size() : 0;
    }

    /**
     * Looks only at the dynamic cap: an unknown SKU, or one that only has fixed features, reports
     * true.
     */
    public boolean hasCapacity(String sku) {
        SortedSet<FeatureInfo.Info> infoList = dynamicSkuMap.get(sku);
        if (infoList != null)
            return infoList.size() < dynamicCount;
        return true;
    }

    /**
     * Returns null when the index is not built or the feature is empty; otherwise returns a list,
     * which may be empty.
     */
    public List<String> search(float[] feature, boolean optimize) {
        if (hnswIndex == null || feature == null || feature.length == 0)
            return null;

        List<String> goodsList = new ArrayList<>();
        // Results come nearest first, which both result.get(0) and the early break below depend
        // on.
        List<SearchResult<FeatureItem, Float>> result = hnswIndex.findNearest(feature, 72);
        LogcatManager.getInstance().printLogcat("hnsw handle before %s", Arrays.toString(result.toArray()));

        //缓存查询结果，用于数据收集
        if (collector != null) {
            if (lastSearchResults == null) {
                lastSearchResults = new CopyOnWriteArrayList<>();
            } else {
                lastSearchResults.clear();
            }
            lastSearchResults.addAll(result);
        }

        if (!result.isEmpty()) {
            if (optimize) {
                //只处理距离不超过最优结果+0.12(最大0.5)的结果
                float minSimilarity = Math.min(result.get(0).distance() + 0.12F, 0.5F);
                for (SearchResult<FeatureItem, Float> candidate : result) {
                    if (candidate.distance() > minSimilarity) {
                        break;
                    }
                    // Dynamic SKUs with fewer stored features get a larger weight: with
                    // dynamicCount 20, a SKU holding 6 gets round(3.33)=3 and one holding 20 gets
                    // 1. Fixed items always weigh 1.
                    if (candidate.item().isDynamic())
                        candidate.item().setWeight(Math.round(dynamicCount * 1.0f / dynamicSkuMap.get(candidate.item().getSku()).size()));
                    else
                        candidate.item().setWeight(1);

                    // When the vote filter reports true, the loop stops before this candidate
                    // reaches the other two filters.
                    if (secondFilter.offer(candidate)) {
                        break;
                    }

                    firstFilter.offer(candidate);
                    thirdFilter.offer(candidate);
                }

                // Answers are taken in priority order: sure match, then vote, then fallback.
                if (firstFilter.hasAnswer()) {
                    firstFilter.writeTo(goodsList);
                } else if (secondFilter.hasAnswer()) {
                    secondFilter.writeTo(goodsList);
                } else {
                    thirdFilter.writeTo(goodsList);
                }

                // The filters are instance fields, so they must be emptied before the next search.
                thirdFilter.reset();
                firstFilter.reset();
                secondFilter.reset();
            } else {
                // LinkedHashSet keeps each SKU's first (nearest) position, so hits A, B, A, C give
                // [A, B, C].
                Set<String> set = new LinkedHashSet<>();
                for (SearchResult<FeatureItem, Float> candidate : result) {
                    set.add(candidate.item().getSku());
                }
                goodsList.addAll(set);
            }
        }
        LogcatManager.getInstance().printLogcat("hnsw handle after %s", goodsList.toString());
        return goodsList;
    }

    /**
     * Records the confirmed SKU against the last search, and stops when less than a tenth of
     * internal storage is free; for example, 5 GB free of 64 GB is about 0.078, so nothing is
     * collected.
     */
    public void collectHardCases(String sku) {
        if (collector != null) {
            //内部存储剩余空间 < 10%时停止收集
            StatFs statFs = SystemInfoUtils.getStatFs();
            if (statFs == null || (statFs.getAvailableBytes() * 1.0f / statFs.getTotalBytes() < 0.1))
                return;

            SortedSet<FeatureInfo.Info> infoList = dynamicSkuMap.get(sku);
            boolean overflow = false;
            // A full dynamic set means the next addFeature would evict infoList.first();
            // preparation marks the search hit that is that eviction candidate.
            if (infoList != null && infoList.size() >= dynamicCount) {
                overflow = true;
            }

            //只收集前20个
            List<CollectBean> collect = new ArrayList<>(Math.min(lastSearchResults.size(), 20));
            for (int i = 0; i < Math.min(lastSearchResults.size(), 20); i++) {
                CollectBean bean = new CollectBean();
                // hit is true for results whose SKU matches the confirmed one.
                bean.hit = sku.equals(lastSearchResults.get(i).item().getSku());
                bean.path = FeatureDatabase.getInstance().getPathByFid(lastSearchResults.get(i).item().getId());
                bean.preparation = overflow && TextUtils.equals(lastSearchResults.get(i).item().getId(), infoList.first().id);
                collect.add(bean);
            }

            //保存查询图片
            File sample = new File(collector.getRoot(), "temp_" + System.currentTimeMillis());
            sample.mkdir();
            File image = new File(sample, "query.png");
            MiddlewareImpl middleware = (MiddlewareImpl) Middleware.getInstance();
            middleware.savePhoto(image.getPath());

            collector.addTask(sample, collect);
        }
    }

    /**
     * Returns a new set, so changing it leaves the maps alone; a SKU present in both maps appears
     * once.
     */
    public Set<String> getAllSkus() {
        Set<String> cloneSet = new HashSet<>();
        cloneSet.addAll(dynamicSkuMap.keySet());
        cloneSet.addAll(fixedSkuMap.keySet());
        return cloneSet;
    }
}
