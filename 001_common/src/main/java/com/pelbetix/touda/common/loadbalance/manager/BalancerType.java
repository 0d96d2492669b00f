/*
 * Maps a configured rule name to one of five load-balancer rule types. The match is an exact,
 * case-sensitive comparison against each constant's flag. A null, empty or unknown name falls back
 * to WeightedRoundRonbinRule.
 */
package com.pelbetix.touda.common.loadbalance.manager;

import com.google.common.base.Strings;

import java.util.EnumSet;

/**
 * 负载均衡器类型
 */

public enum BalancerType {
    //负载均衡规则名
    SampleRoundRobinRule("SampleRoundRobinRule"),
    WeightedRoundRonbinRule("WeightedRoundRonbinRule"),
    WeightedResponseTimeRule("WeightedResponseTimeRule"),
    BestAvailableRule("BestAvailableRule"),
    AvailabilityFilteringRule("AvailabilityFilteringRule");

    private String flag;

    BalancerType(String flag) {
        this.flag = flag;
    }

    public String getFlag() {
        return flag;
    }

    /**
     * Changing the flag alters a shared enum constant, so every later lookup by name sees the new
     * value.
     */
    public void setFlag(String flag) {
        this.flag = flag;
    }

    public static BalancerType getDefault() {
        return WeightedRoundRonbinRule;
    }

    public static BalancerType getBalancerType(String inputType) {
        if (Strings.isNullOrEmpty(inputType)) {
            return getDefault();
        }
        EnumSet<BalancerType> types = EnumSet.allOf(BalancerType.class);
        for (BalancerType type : types) {
            // For example, "BestAvailableRule" returns BestAvailableRule, while
            // "bestavailablerule" matches no flag and yields the default.
            if (type.getFlag().equals(inputType)) {
                return type;
            }
        }
        return getDefault();
    }

}
