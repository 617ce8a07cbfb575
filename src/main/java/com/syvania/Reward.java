/*
 * Describes one crate reward: an ID, a display item, a chance weight, a display name and a type
 * that decides whether a win hands out the item, pays money or runs a command. The constructor
 * always builds an ITEM reward. The money and command factories reuse it, then switch the type,
 * fill in the amount or command, and overwrite the display name the constructor derived. The
 * onePerPlayer flag is only stored here.
 */
package com.syvania;

import org.bukkit.inventory.ItemStack;

public class Reward {

    private final String id;
    private ItemStack item;
    /**
     * A relative weight, not a percent; maybeBroadcastRareWin divides it by the total weight of
     * all rewards to get a percentage.
     */
    private double chance;
    private String displayName;

    public enum RewardType {
        ITEM, MONEY, COMMAND
    }

    private RewardType type = RewardType.ITEM;
    private double moneyAmount;
    private String command;
    private boolean onePerPlayer;

    public Reward(String id, ItemStack item, double chance) {
        this.id = id;
        this.item = item;
        this.chance = chance;
        // item must be non-null. The name comes from the meta display name if one is set,
        // otherwise from the material's enum name, for example "DIAMOND".
        this.displayName = item.hasItemMeta() && item.getItemMeta().hasDisplayName()
                ? item.getItemMeta().getDisplayName()
                : item.getType().name();
    }

    public static Reward money(String id, double amount, double chance, ItemStack displayItem, String displayName) {
        Reward reward = new Reward(id, displayItem, chance);
        reward.type = RewardType.MONEY;
        reward.moneyAmount = amount;
        // Replaces the name the constructor took from displayItem, so the shown name can differ
        // from the item's own name.
        reward.displayName = displayName;
        return reward;
    }

    public static Reward command(String id, String command, double chance, ItemStack displayItem, String displayName) {
        Reward reward = new Reward(id, displayItem, chance);
        reward.type = RewardType.COMMAND;
        reward.command = command;
        reward.displayName = displayName;
        return reward;
    }

    public String getId() {
        return id;
    }

    public ItemStack getItem() {
        // Returns a clone so callers can change the returned stack without touching the stored
        // one; setItem stores the given reference as it is.
        return item.clone();
    }

    public void setItem(ItemStack item) {
        this.item = item;
    }

    public double getChance() {
        return chance;
    }

    public void setChance(double chance) {
        this.chance = chance;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public RewardType getType() {
        return type;
    }

    public void setType(RewardType type) {
        this.type = type;
    }

    public double getMoneyAmount() {
        return moneyAmount;
    }

    public void setMoneyAmount(double moneyAmount) {
        this.moneyAmount = moneyAmount;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public boolean isOnePerPlayer() {
        return onePerPlayer;
    }

    public void setOnePerPlayer(boolean onePerPlayer) {
        this.onePerPlayer = onePerPlayer;
    }
}
