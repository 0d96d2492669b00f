/*
 * Serializable snapshot of a service's process, success, running and failure counts, with a
 * failure rate derived from them.
 */
package com.pelbetix.touda.common.statistic;

import java.io.Serializable;

/**
 * 服务统计信息类.
 * 
 */
public class ServiceStatisticInfo implements Serializable {

    private static final long serialVersionUID = 2975398895541193956L;

    private String            serviceKey;
    private long              processCount;
    private long              successCount;
    /**
     * Only stored here; nothing in this class derives it from the other counts.
     */
    private long              runningCount;
    private long              failCount;

    /**
     * Floating-point division: 3 failures out of 12 processed gives 0.25. With processCount 0 the
     * result is NaN when failCount is also 0 and Infinity otherwise, never an exception.
     */
    public double getFailRate() {
        return (double) failCount / processCount;
    }

    public String getServiceKey() {
        return serviceKey;
    }

    public void setServiceKey(String serviceKey) {
        this.serviceKey = serviceKey;
    }

    public long getProcessCount() {
        return processCount;
    }

    public void setProcessCount(long processCount) {
        this.processCount = processCount;
    }

    public long getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(long successCount) {
        this.successCount = successCount;
    }

    public long getRunningCount() {
        return runningCount;
    }

    public void setRunningCount(long runningCount) {
        this.runningCount = runningCount;
    }

    public long getFailCount() {
        return failCount;
    }

    public void setFailCount(long failCount) {
        this.failCount = failCount;
    }

}
