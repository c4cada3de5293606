/*
 * Builds one device key by joining the keys of an ordered list of sub-generators, each marked
 * mandatory or optional. Callers register sub-generators with addGenerator and then call
 * generateDeviceKey, which runs them in insertion order against the same Context. A sub-generator
 * that fails but is optional is skipped, while a mandatory one that fails makes the whole result
 * null.
 */
package pl.com.norveno.android.libs.security.generators;

import android.content.Context;

import java.util.ArrayList;

import org.apache.http.util.ByteArrayBuffer;

public class ComplexDeviceKeyGenerator implements DeviceKeyGenerator {

    public static class Generator
    {
        public final DeviceKeyGenerator generator;
        public final boolean isMandatory;
        
        private Generator(DeviceKeyGenerator generator, boolean isMandatory) {
            this.generator = generator;
            this.isMandatory = isMandatory;
        }
    }
    
    //jak domyslny rozmiar bufora niech bedzie 1Kb
    private static final int INITIAL_BUFFER_SIZE = 1024; 

    private final ArrayList<Generator> subGenerators;

    
    public ComplexDeviceKeyGenerator() {
        subGenerators = new ArrayList<ComplexDeviceKeyGenerator.Generator>();
    }
    
    public Generator addGenerator(DeviceKeyGenerator generator, boolean isMandatory)
    {
        if (generator == null)
            throw new IllegalArgumentException("Sub generator cannot be a null reference.");            
        
        // Compares the exact runtime class, so only direct instances of this class are refused,
        // which keeps a composite from being nested inside another or added to itself.
        if (generator.getClass() == ComplexDeviceKeyGenerator.class)
            throw new IllegalArgumentException("Complex key generator cannot be added as sub generator.");            
        
        Generator result = new Generator(generator, isMandatory);
        
        // The list keeps insertion order, so the index passed to getGenerator matches the order of
        // addGenerator calls.
        subGenerators.add(result);
        
        return result;  
    }
    
    public void clear() {
        subGenerators.clear();
    }
    
    public Generator getGenerator(int i) {
        return subGenerators.get(i);
    }
    
    public int size() {
        return subGenerators.size();
    }
    
    @Override
    public byte[] generateDeviceKey(Context context)
    {
        ByteArrayBuffer buffer = new ByteArrayBuffer(INITIAL_BUFFER_SIZE);
        
        for (Generator subGenerator : subGenerators)
        {
            byte[] tmpKey = subGenerator.generator.generateDeviceKey(context);
            
            // A null or empty sub-key counts as failure; for example, if optional A gives 6 bytes
            // and mandatory B gives null, the result is null, but if B were optional the result
            // would be A's 6 bytes.
            if (tmpKey != null && tmpKey.length > 0)
                buffer.append(tmpKey, 0, tmpKey.length);
            else if (subGenerator.isMandatory)
                return null; 
        }
        
        // When no bytes were appended, because there are no sub-generators or every one failed
        // without being mandatory, null is returned instead of an empty array.
        return (buffer.length() == 0) ? null : buffer.toByteArray();
    }
}
