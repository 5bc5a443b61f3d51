/*
 * Finds every concrete BaseResource subclass inside the environetCore module jar and registers one
 * instance of each with RequestRouter at startup. The jar under Niagara home is read entry by
 * entry. Each class entry name becomes a class name and is kept only if it belongs to the
 * environet niagara package, is a top-level class and extends BaseResource. A class that cannot be
 * loaded or instantiated is skipped, and the loader logs how many were registered and how long it
 * took.
 */
package com.fendenex.environet.niagara.jaxrs;

import com.fendenex.environet.EnvironetLogging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

import javax.baja.sys.Sys;

/**
 * Dynamically loads BaseResource instances and registers them.
 */
public class BaseResourceLoader
{
    public static void loadAndRegisterBaseResources()
    {
        long start = System.nanoTime();
        List<Class<? extends BaseResource>> baseResources = findBaseResources();

        int resourcesRegistered = 0;
        for (Class<? extends BaseResource> clazz : baseResources)
        {
            try
            {
                // newInstance needs an accessible no-arg constructor. An abstract class or one
                // that throws during creation is logged and skipped without stopping the rest.
                RequestRouter.registerResource(clazz.newInstance());
                resourcesRegistered++;
            }
            catch (Exception e)
            {
                EnvironetLogging.coreWarning(BaseResourceLoader.class, "Could not register dynamically loaded resource: " + clazz.getName(), e);
            }
        }
        // Nanoseconds are turned into whole milliseconds by integer division, so 42,700,000 ns is
        // logged as 42ms.
        long elapsed = (System.nanoTime() - start) / 1000000;
        EnvironetLogging.coreMessage(BaseResourceLoader.class, resourcesRegistered + " dynamically loaded resources registered (" + elapsed + "ms)");
    }

    private static List<Class<? extends BaseResource>> findBaseResources()
    {
        List<Class<? extends BaseResource>> resources = new ArrayList<>();

        // Look within the environetCore.jar file
        File bajaHome = Sys.getNiagaraHome();
        // If the jar is absent, nothing is scanned and the loader reports 0 resources registered.
        if (new File(bajaHome.getAbsolutePath() + "/modules/environetCore.jar").isFile())
        {
            File jar = new File(bajaHome.getAbsolutePath() + "/modules/environetCore.jar");

            JarInputStream inputStream = null;

            try
            {
                inputStream = new JarInputStream(new FileInputStream(jar));
                JarEntry entry;

                while ((entry = inputStream.getNextJarEntry()) != null)
                {
                    Class resourceClass = getBaseResourceClass(entry.getName());
                    if (resourceClass != null)
                    {
                        resources.add(resourceClass);
                    }
                }

            }
            catch (IOException e)
            {
                // A read error partway through keeps the classes already found, so registration
                // still goes ahead with them.
                EnvironetLogging.coreWarning(BaseResourceLoader.class, "Could not read jar.", e);
            }
            finally
            {
                if (inputStream != null)
                {
                    try
                    {
                        inputStream.close();
                    }
                    catch (IOException e)
                    {
                        EnvironetLogging.coreWarning(BaseResourceLoader.class, "Could not close input stream.", e);
                    }
                }
            }
        }

        return resources;
    }

    private static Class getBaseResourceClass(String name)
    {
        // Names with "$" are nested or anonymous classes, and they are never registered.
        if (name.contains("$"))
        {
            return null;
        }

        try
        {
            if (!name.endsWith(".class"))
            {
                return null;
            }

            // For example, "com/fendenex/environet/niagara/foo/BarResource.class" becomes
            // "com.fendenex.environet.niagara.foo.BarResource".
            name = name.replace(".class", "");
            name = name.replace("/", ".");
            name = name.replace("\\", ".");

            if (!name.contains("com.fendenex.environet.niagara"))
            {
                return null;
            }

            // Loading also initializes the class. Any failure here, including linkage errors,
            // falls to the Throwable catch and leaves the entry out.
            Class clazz = Class.forName(name);
            if (!BaseResource.class.isAssignableFrom(clazz) || BaseResource.class.equals(clazz))
            {
                // Not a derived class, or the base class itself
                return null;
            }

            return clazz;
        }
        catch (Throwable e)
        {
            return null;
        }
    }
}
