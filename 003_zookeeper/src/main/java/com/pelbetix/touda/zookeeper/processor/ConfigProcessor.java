/*
 * Spring registry post-processor that calls ConfigHelper's init while bean definitions are being
 * registered, which Spring does before ordinary singleton beans are created. The bean-factory
 * callback deliberately does nothing.
 */
package com.pelbetix.touda.zookeeper.processor;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;

/**
 * to process zookeepr config.
 */
public class ConfigProcessor implements BeanDefinitionRegistryPostProcessor{
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // to do nothing
    }

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        ConfigHelper.getInstance().init();
    }
}
