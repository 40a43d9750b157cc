package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import java.util.ArrayList;
import java.util.List;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class CustomBattleController {

    private static final class OpponentMatchupEntry {
        final String displayName;
        final List<ElementalType> types;
        final String speciesName;
        final Object matchedForm;
        final ClientBattlePokemon battlePokemon;

        OpponentMatchupEntry(String displayName, List<ElementalType> types, String speciesName, Object matchedForm, ClientBattlePokemon battlePokemon) {
            this.displayName = displayName;
            this.types = types;
            this.speciesName = speciesName;
            this.matchedForm = matchedForm;
            this.battlePokemon = battlePokemon;
        }
    }

    private static final class MatchupLineDisplay {
        final Component component;

        MatchupLineDisplay(Component component) {
            this.component = component;
        }
    }

    private static List<MatchupLineDisplay> computeMatchupDisplayLines(List<OpponentMatchupEntry> opponents, List<ElementalType> partyTypes) {
        List<MatchupLineDisplay> lines = new ArrayList<>();
        if (opponents == null || opponents.isEmpty() || partyTypes == null || partyTypes.isEmpty()) {
            return lines;
        }

        // Extract type names from party types (convert to lowercase for TypeChart)
        String partyType1 = partyTypes.get(0).getName().toLowerCase();
        String partyType2 = partyTypes.size() > 1 ? partyTypes.get(1).getName().toLowerCase() : null;

        // For each opponent Pokemon, check each of its types against the party Pokemon's types
        // Show summary line with all opponent types
        for (OpponentMatchupEntry opponent : opponents) {
            if (opponent.types == null || opponent.types.isEmpty()) {
                continue; // Skip if we can't get types
            }

            boolean hasWeakness = false;
            boolean hasResistance = false;
            boolean hasImmunity = false;
            boolean hasSuperWeakness = false;

            for (ElementalType opType : opponent.types) {
                String opTypeName = opType.getName().toLowerCase();

                // Check effectiveness against party's Pokemon as a whole (uses dual-type calculation)
                float effectiveness = TypeChart.getEffectivenessAgainstTypes(opTypeName, partyType1, partyType2);

                if (effectiveness == 0f) {
                    hasImmunity = true;
                    hasResistance = true; // Immunity is also a form of resistance
                } else if (effectiveness <= 0.5f) {
                    hasResistance = true;
                }
                if (effectiveness >= 4f) {
                    hasSuperWeakness = true;
                }
                if (effectiveness >= 2f) {
                    hasWeakness = true;
                }
            }
            
            // Build type names string (e.g., "Fire/Flying") with colorized types
            MutableComponent typeComponent = net.minecraft.network.chat.Component.empty();
            for (int i = 0; i < opponent.types.size(); i++) {
                if (i > 0) {
                    typeComponent.append(Component.literal("/").withStyle(s -> s.withColor(0xFF888888)));
                }
                typeComponent.append(BattleMessageColorizer.colorizeTypeComponent(opponent.types.get(i).getDisplayName()));
            }

            // Determine result and create summary line
            String resultKey;
            int resultColor;
            if (hasWeakness && hasResistance) {
                resultKey = "switch.tooltip.matchup.mixed";
                resultColor = 0xFFFFDD22; // Yellow
            } else if (hasSuperWeakness) {
                resultKey = "switch.tooltip.matchup.very_weak";
                resultColor = 0xFFFF4444; // Red
            } else if (hasWeakness) {
                resultKey = "switch.tooltip.matchup.weak";
                resultColor = 0xFFFF6666; // Light red
            } else if (hasImmunity) {
                resultKey = "switch.tooltip.matchup.immune";
                resultColor = 0xFF55FF66; // Green
            } else if (hasResistance) {
                resultKey = "switch.tooltip.matchup.resists";
                resultColor = 0xFF55FF66; // Green
            } else {
                resultKey = "switch.tooltip.matchup.neutral";
                resultColor = 0xFFAAAAAA; // Gray
            }

            // Create summary line: "vs Pokemon (Type1/Type2): Result"
            MutableComponent summaryLine = Component.translatable("switch.tooltip.matchup.vs")
                .withStyle(s -> s.withColor(0xFF888888))
                .append(Component.literal(" ").withStyle(s -> s.withColor(0xFF888888)))
                .append(Component.literal(opponent.displayName).withStyle(s -> s.withColor(0xFFDDDDDD)))
                .append(Component.literal(" (").withStyle(s -> s.withColor(0xFF888888)))
                .append(typeComponent)
                .append(Component.literal("): ").withStyle(s -> s.withColor(0xFF888888)))
                .append(Component.translatable(resultKey).withStyle(s -> s.withColor(resultColor)));

            lines.add(new MatchupLineDisplay(summaryLine));
        }

        return lines;
    }

    private static List<ElementalType> getTypesFromPokemon(Object pokemon) {
        List<ElementalType> result = new ArrayList<>();

        try {
            // Get identifiers
            String pokemonName = getPokemonSpeciesName(pokemon);
            String pokemonUUID = getPokemonUuidString(pokemon);

            // Check Randomizer integration first
            try {
                Class<?> randomizerClientClass = Class.forName("cobblemon.randomizer.client.RandomizerClient");
                java.lang.reflect.Method isRunActive = randomizerClientClass.getMethod("isRunActive");
                boolean isActive = (boolean) isRunActive.invoke(null);

                if (isActive) {
                    // Randomizer is active - use it for type prediction
                    String[] randomizedTypes = null;

                    // Try by UUID first
                    if (pokemonUUID != null && !pokemonUUID.isEmpty()) {
                        // Try opponent types first
                        try {
                            java.lang.reflect.Method hasOpponentTypes = randomizerClientClass.getMethod("hasOpponentPokemonTypes");
                            if ((boolean) hasOpponentTypes.invoke(null)) {
                                java.lang.reflect.Method getOpponentTypes = randomizerClientClass.getMethod("getOpponentPokemonTypes", String.class);
                                randomizedTypes = (String[]) getOpponentTypes.invoke(null, pokemonUUID);
                            }
                        } catch (Throwable t) {
                            // Method not available or failed, continue
                        }

                        // Try wild types if opponent types not found
                        if (randomizedTypes == null || randomizedTypes.length == 0) {
                            try {
                                java.lang.reflect.Method getWildTypes = randomizerClientClass.getMethod("getWildPokemonTypes", String.class);
                                randomizedTypes = (String[]) getWildTypes.invoke(null, pokemonUUID);
                            } catch (Throwable t) {
                                // Method not available or failed, continue
                            }
                        }
                    }

                    // Fallback: try by name + UUID
                    if ((randomizedTypes == null || randomizedTypes.length == 0) && pokemonUUID != null && !pokemonUUID.isEmpty() && pokemonName != null) {
                        java.lang.reflect.Method getTypesForPokemon = randomizerClientClass.getMethod("getTypesForPokemon", String.class, String.class);
                        randomizedTypes = (String[]) getTypesForPokemon.invoke(null, pokemonName, pokemonUUID);
                    }

                    // Fallback: try by species name only
                    if ((randomizedTypes == null || randomizedTypes.length == 0) && pokemonName != null) {
                        java.lang.reflect.Method getTypesForSpecies = randomizerClientClass.getMethod("getTypesForSpecies", String.class);
                        randomizedTypes = (String[]) getTypesForSpecies.invoke(null, pokemonName);
                    }

                    if (randomizedTypes != null && randomizedTypes.length > 0) {
                        // Convert string types to ElementalType
                        for (String typeName : randomizedTypes) {
                            ElementalType type = stringToElementalType(typeName);
                            if (type != null) {
                                result.add(type);
                            }
                        }

                        if (!result.isEmpty()) {
                            CobblemonBattleInfoClient.debug("[CustomBattleController] Got {} randomized types from Randomizer for {} (UUID: {})",
                                result.size(), pokemonName, pokemonUUID);
                            return result; // Return early - randomizer types override everything else
                        }
                    }
                }
            } catch (ClassNotFoundException e) {
                // Randomizer not installed - continue with normal logic
            } catch (Throwable t) {
                CobblemonBattleInfoClient.debug("[CustomBattleController] Failed to get randomized types: {}", t.getMessage());
                // Continue with normal type logic
            }

            // Check if Pokemon is soaked - overrides all other type logic
            if (pokemonName != null && BattleMessageSubscriber.isSoaked(pokemonName)) {
                // Pokemon is soaked - it's Water-type only
                ElementalType waterType = stringToElementalType("water");
                if (waterType != null) {
                    result.add(waterType);
                    return result; // Return immediately - soaked overrides everything
                }
            }

            // Check if Pokemon is Terastallized - overrides all other type logic
            if (pokemonName != null) {
                String teraType = BattleMessageSubscriber.getTeraType(pokemonName);
                if (teraType != null && !teraType.isEmpty()) {
                    ElementalType teraElementType = stringToElementalType(teraType);
                    if (teraElementType != null) {
                        result.add(teraElementType);
                        return result; // Return immediately - tera overrides everything
                    }
                }
            }

            // Check if Pokemon is Mega Evolved - overrides all other type logic
            if (pokemonName != null) {
                List<String> megaTypes = BattleMessageSubscriber.getMegaTypes(pokemonName);
                if (megaTypes != null && !megaTypes.isEmpty()) {
                    // Add all mega types (could be dual-type)
                    for (String typeName : megaTypes) {
                        ElementalType megaType = stringToElementalType(typeName);
                        if (megaType != null) {
                            result.add(megaType);
                        }
                    }
                    if (!result.isEmpty()) {
                        // Check if Pokemon has Roost - if so, remove Flying type temporarily
                        if (BattleMessageSubscriber.isRoosted(pokemonName)) {
                            // Remove Flying type from mega types
                            result.removeIf(type -> type.getName().equalsIgnoreCase("flying"));
                            
                            // If result is now empty (Pokemon was pure Flying), default to Normal
                            if (result.isEmpty()) {
                                ElementalType normalType = stringToElementalType("normal");
                                if (normalType != null) {
                                    result.add(normalType);
                                }
                            }
                        }
                        return result; // Return immediately - mega overrides everything else
                    }
                }
            }

            // Use getPrimaryType/getSecondaryType first
            try {
                java.lang.reflect.Method getPrimary = pokemon.getClass().getMethod("getPrimaryType");
                Object primary = getPrimary.invoke(pokemon);
                if (primary instanceof ElementalType) {
                    result.add((ElementalType) primary);
                }

                java.lang.reflect.Method getSecondary = pokemon.getClass().getMethod("getSecondaryType");
                Object secondary = getSecondary.invoke(pokemon);
                if (secondary instanceof ElementalType) {
                    result.add((ElementalType) secondary);
                }
            } catch (Throwable t) {
                // Ignore - will try other methods
            }

            // If we got types from getPrimaryType/getSecondaryType, use them and skip fallbacks
            if (!result.isEmpty()) {
                CobblemonBattleInfoClient.debug("[CustomBattleController] Got {} types from getPrimaryType/getSecondaryType for {} (UUID: {})", 
                    result.size(), pokemonName, pokemonUUID);
            } else {
                // Fallback to getTypes methods if getPrimaryType/getSecondaryType didn't work

                // Try to get types - first try form-level
                Object types = null;
                try {
                    java.lang.reflect.Method getForm = pokemon.getClass().getMethod("getForm");
                    Object form = getForm.invoke(pokemon);
                    if (form != null) {
                        java.lang.reflect.Method getTypes = form.getClass().getMethod("getTypes");
                        types = getTypes.invoke(form);
                    }
                } catch (Throwable t) {
                    // Ignore
                }

                // If form types not available, try species-level
                if (types == null) {
                    try {
                        java.lang.reflect.Method getSpecies = pokemon.getClass().getMethod("getSpecies");
                        Object species = getSpecies.invoke(pokemon);
                        if (species != null) {
                            java.lang.reflect.Method getTypes = species.getClass().getMethod("getTypes");
                            types = getTypes.invoke(species);
                        }
                    } catch (Throwable t) {
                        // Ignore
                    }
                }

                // If still no types, try Pokemon's getTypes method
                if (types == null) {
                    try {
                        java.lang.reflect.Method getTypes = pokemon.getClass().getMethod("getTypes");
                        types = getTypes.invoke(pokemon);
                    } catch (Throwable t) {
                        // Ignore
                    }
                }

                if (types instanceof Iterable) {
                    for (Object type : (Iterable<?>) types) {
                        if (type instanceof ElementalType) {
                            result.add((ElementalType) type);
                        }
                    }
                }
            }

            // Check if Pokemon has Roost - if so, remove Flying type temporarily
            if (pokemonName != null && BattleMessageSubscriber.isRoosted(pokemonName)) {
                // Remove Flying type from types list (whether it's primary, secondary, or the only type)
                if (!result.isEmpty()) {
                    result.removeIf(type -> {
                        String typeName = type.getName().toLowerCase();
                        return typeName.equals("flying");
                    });
                    
                    // If result is now empty (Pokemon was pure Flying), default to Normal
                    if (result.isEmpty()) {
                        ElementalType normalType = stringToElementalType("normal");
                        if (normalType != null) {
                            result.add(normalType);
                        }
                    }
                }
            }

            // Check if Pokemon has Burn Up - if so, remove Fire type temporarily (regardless of primary/secondary)
            if (pokemonName != null && BattleMessageSubscriber.hasBurnedUp(pokemonName)) {
                if (!result.isEmpty()) {
                    result.removeIf(type -> {
                        String typeName = type.getName().toLowerCase();
                        return typeName.equals("fire");
                    });
                }
            }

        } catch (Throwable t) {
            // Ignore - return what was collected so far
        }

        return result;
    }
    
    /**
     * Get types directly from the Pokemon object (bypass Randomizer integration).
     * @param pokemon The Pokemon object
     * @param pokemonName The display name of the Pokemon
     * @return List of types from the Pokemon object, or null for a Stellar Tera type
     */
    private static List<ElementalType> getTypesDirectlyFromPokemon(Object pokemon, String pokemonName) {
        List<ElementalType> result = new ArrayList<>();
        
        // Check if Pokemon is Terastallized - overrides all other type logic
        if (pokemonName != null) {
            String teraType = BattleMessageSubscriber.getTeraType(pokemonName);
            if (teraType != null && !teraType.isEmpty()) {
                // Stellar can't be shown as a regular type
                if (teraType.equalsIgnoreCase("Stellar")) {
                    return null; // Return null so caller knows we need special handling
                }
                
                ElementalType teraElementType = stringToElementalType(teraType);
                if (teraElementType != null) {
                    result.add(teraElementType);
                    return result; // Return immediately - tera overrides everything
                }
            }
        }
        
        // Check if Pokemon is soaked - overrides all other type logic
        if (pokemonName != null && BattleMessageSubscriber.isSoaked(pokemonName)) {
            // Pokemon is soaked - it's Water-type only
            ElementalType waterType = stringToElementalType("water");
            if (waterType != null) {
                result.add(waterType);
            }
            return result; // Return immediately - soaked overrides everything
        }
        
        // Get types from the Pokemon object itself
        try {
            java.lang.reflect.Method getPrimary = pokemon.getClass().getMethod("getPrimaryType");
            Object primary = getPrimary.invoke(pokemon);
            if (primary instanceof ElementalType) {
                result.add((ElementalType) primary);
            }
            
            java.lang.reflect.Method getSecondary = pokemon.getClass().getMethod("getSecondaryType");
            Object secondary = getSecondary.invoke(pokemon);
            if (secondary instanceof ElementalType) {
                result.add((ElementalType) secondary);
            }
            
            CobblemonBattleInfoClient.debug("[CustomBattleController] Got {} types from Pokemon.getPrimaryType/getSecondaryType for {}", 
                result.size(), pokemonName);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[CustomBattleController] Failed to get types from Pokemon for {}: {}", pokemonName, t.getMessage());
        }
        
        // No further fallback - may be empty
        return result;
    }

    private static ElementalType stringToElementalType(String typeName) {
        if (typeName == null || typeName.isEmpty()) {
            return null;
        }
        try {
            // Use ElementalTypes.get() to match by name
            Class<?> elementalTypesClass = Class.forName("com.cobblemon.mod.common.api.types.ElementalTypes");
            java.lang.reflect.Method getMethod = elementalTypesClass.getMethod("get", String.class);
            Object result = getMethod.invoke(null, typeName.toLowerCase());
            return result instanceof ElementalType ? (ElementalType) result : null;
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("Could not resolve type: {}", typeName);
            return null;
        }
    }

}
