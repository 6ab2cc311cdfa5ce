package com.gallavio.client.ui;

/**
 * Platform-neutral wrapper around an opaque bitmap descriptor.
 */
public class Bitmap {
    /**
     * An opaque representation of the bitmap. This is platform dependent.
     */
    private Object descriptor = null;

    /**
     * Builds a Bitmap instance based on the given descriptor. The descriptor
     * is platform dependant and can be seen just as a placeholder for info
     * that will be used by the platform layer to retrieve the bitmap.
     * @param descriptor
     */
    public Bitmap(Object descriptor) {
        this.descriptor = descriptor;
    }

    /**
     * Retrieves an opaque descriptor of the bitmap itself. The content of this
     * placeholder is highly platform dependent.
     * @return such a descriptor
     */
    public Object getOpaqueDescriptor() {
        return descriptor;
    }

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Bitmap) {
            Bitmap other = (Bitmap)obj;
            return descriptor.equals(other.descriptor);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return descriptor == null ? 0 : descriptor.hashCode();
    }


}
