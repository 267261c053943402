// Stand-in for Forge's ModelData: extra model data, always empty here.
package net.minecraftforge.client.model.data;

public class ModelData {
    public static final ModelData EMPTY = new ModelData();
}
