/*
 * Wraps a single addressForest string; equality and hashing use that string alone.
 */
package pl.com.jalrovia.sync.models;

public class AddressForestModel {
    private String addressForest;

    public String getAddressForest() {
        return addressForest;
    }

    public void setAddressForest(String addressForest) {
        this.addressForest = addressForest;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AddressForestModel that = (AddressForestModel) o;

        // addressForest must be set before equals or hashCode is called, because both call methods
        // on it directly.
        return addressForest.equals(that.addressForest);

    }

    @Override
    public int hashCode() {
        return addressForest.hashCode();
    }

    @Override
    public String toString() {
        return "AddressForestModel{" +
                "addressForest='" + addressForest + '\'' +
                '}';
    }
}
