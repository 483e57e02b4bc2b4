// Stand-in for Vault's economy API (net.milkbowl.vault.economy.EconomyResponse): the plug-in reads no field of it.
package net.milkbowl.vault.economy;

public class EconomyResponse {
    public enum ResponseType {
        SUCCESS, FAILURE
    }

    public EconomyResponse(double amount, double balance, ResponseType type, String errorMessage) {
    }
}
