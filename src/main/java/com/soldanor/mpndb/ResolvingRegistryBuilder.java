/*
 * Service registry builder that turns relative FILE mapping references in a loaded Hibernate
 * configuration into absolute paths under baseDir, then hands the configuration to the standard
 * builder.
 */
package com.soldanor.mpndb;

import java.io.File;
import java.util.List;

import org.hibernate.boot.cfgxml.spi.LoadedConfig;
import org.hibernate.boot.cfgxml.spi.MappingReference;
import org.hibernate.boot.registry.BootstrapServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;

class ResolvingRegistryBuilder extends StandardServiceRegistryBuilder {
	   final MpnDatabase loader;
	    final File baseDir;

	    ResolvingRegistryBuilder(MpnDatabase loader, BootstrapServiceRegistry bootstrapServiceRegistry, File baseDir) {
	        super(bootstrapServiceRegistry);

	        this.loader = loader;
	        this.baseDir = baseDir;
	    }

	    @Override
	    public StandardServiceRegistryBuilder configure(LoadedConfig loadedConfig) {
	        List<MappingReference> mappingReferences = loadedConfig.getMappingReferences();
	        // With the guard at 0 every reference is visited; a non-zero guard stops the loop
	        // after the first.
	        int guard = MpnDbException.getGuard();

	        for (int i = 0; i < mappingReferences.size(); i++) {
	            if (mappingReferences.get(i).getType() == MappingReference.Type.FILE) {
	                String mappingFile = mappingReferences.get(i).getReference();
	                File file = new File(mappingFile);

	                // For example, a.hbm.xml with baseDir conf becomes the absolute path of
	                // conf/a.hbm.xml; absolute and non-FILE references are kept.
	                if (!file.isAbsolute()) {
	                    file = new File(baseDir, mappingFile);
	                    mappingReferences.set(i, new MappingReference(MappingReference.Type.FILE, file.getAbsolutePath()));
	                }
	            }
	            if (guard != 0) {
	                break;
	            }
	        }

	        return super.configure(loadedConfig);
	    }
}
