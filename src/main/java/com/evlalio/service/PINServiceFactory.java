package com.evlalio.service;

import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

/**
 * Named in jpos.xml, so that the JavaPOS config loader can create the service.
 */
public class PINServiceFactory implements JposServiceInstanceFactory {
    public JposServiceInstance createInstance(String logicalName,
                                              JposEntry entry) throws JposException {
        return new PINService(entry);
    }
}
