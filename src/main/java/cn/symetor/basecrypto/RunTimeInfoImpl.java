package cn.symetor.basecrypto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * All instances share this one static map, keyed by id. Values are the caller's objects, not
 * copies.
 */
public class RunTimeInfoImpl {

    // 日志
    private static final Log logger = LogFactory.getLog(RunTimeInfoImpl.class);
    // 运行时信息Map
    private static Map<String, RunTimeInfo> runTimeInfoMap = new ConcurrentHashMap<String, RunTimeInfo>();

    /**
     * 添加一个加密机信息
     * 
     * @param runTimeInfo
     */
    public void addRunTimeInfo(RunTimeInfo runTimeInfo) {
        // On a duplicate id the first registration is kept and the new object is only logged. A
        // null argument throws NullPointerException.
        RunTimeInfo existing = runTimeInfoMap.get(runTimeInfo.getId());
        if (existing == null) {
            runTimeInfoMap.put(runTimeInfo.getId(), runTimeInfo);
        } else {
            logger.error("警告：已经存在加密机压力信息");
        }
    }

    /**
     * 删除一个加密机信息
     * 
     * @param runTimeInfo
     */
    public void deleteRunTimeInfo(RunTimeInfo runTimeInfo) {
        // Removing an unknown id is not an error; it is only logged.
        RunTimeInfo removed = runTimeInfoMap.remove(runTimeInfo.getId());

        if (removed != null) {
            logger.debug("删除成功");
        } else {
            logger.debug("删除不存在");
        }
    }

    /**
     * 查询一个加密机信息
     * 
     * @param id
     */
    public RunTimeInfo getRunTimeInfo(String id) {
        return runTimeInfoMap.get(id);
    }

    /**
     * 查询所有加密机信息
     * 
     * @return 加密机信息列表
     */
    public List<RunTimeInfo> getAllRunTimeInfo() {
        // The list holds the live map values, so later counter updates show through it.
        List<RunTimeInfo> list = new ArrayList<RunTimeInfo>();
        for (String key : runTimeInfoMap.keySet()) {
            // key 为加密机的id
            list.add(runTimeInfoMap.get(key));
        }
        return list;
    }

    /**
     * 查询所有加密机信息并将压力值清零
     * 
     * @return 清零前的加密机信息副本列表
     */
    public List<RunTimeInfo> getAndCleanAllRunTimeInfo() {
        List<RunTimeInfo> list = new ArrayList<RunTimeInfo>();
        for (String key : runTimeInfoMap.keySet()) {
            // key 为加密机的id
            RunTimeInfo runTimeInfo = runTimeInfoMap.get(key);
            // The copy is taken before zeroing, under the counters' lock, so the returned values
            // are the counts since the previous reset and no update falls between the two.
            RunTimeInfo runTimeInfo2list;
            synchronized (runTimeInfo) {
                runTimeInfo2list = runTimeInfo.clone();
                runTimeInfo.returntozero();
            }
            list.add(runTimeInfo2list);
            // Replacing the value of an existing key is not a structural change, so iterating
            // keySet does not fail here.
            runTimeInfoMap.put(runTimeInfo.getId(), runTimeInfo);
        }
        return list;
    }

    /**
     * 根据ID更新SymPress的值
     * 
     * @param id
     * @param value
     */
    public void updateSymPressValue(String id, int value) {
        // An unknown id throws IllegalArgumentException and leaves the map unchanged. A known id
        // has value added to its count in place, so concurrent updates of one id all land.
        RunTimeInfo runTimeInfo = runTimeInfoMap.get(id);
        if (runTimeInfo == null) {
            logger.error("id为" + id + "的压力信息不存在");
            throw new IllegalArgumentException("id为" + id + "的压力信息不存在");
        }
        runTimeInfo.updateSymPress(value);

    }

    /**
     * 根据ID更新RsaPress的值
     * 
     * @param id
     * @param value
     */
    public void updateRsaPressValue(String id, int value) {

        RunTimeInfo runTimeInfo = runTimeInfoMap.get(id);
        if (runTimeInfo == null) {
            logger.error("id为" + id + "的压力信息不存在");
            throw new IllegalArgumentException("id为" + id + "的压力信息不存在");
        }
        runTimeInfo.updateRsaPress(value);

    }

}
