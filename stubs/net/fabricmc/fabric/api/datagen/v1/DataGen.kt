// Stand-in for Fabric API's data generation entrypoint (the program that loads this mod, not rebuilt).
package net.fabricmc.fabric.api.datagen.v1

class FabricDataGenerator

interface DataGeneratorEntrypoint {
    fun onInitializeDataGenerator(fabricDataGenerator: FabricDataGenerator)
}
