package br.com.gartetix.passenger.drivermachine;

/**
 * Ids das variáveis dos layouts com data binding.
 */
public class BR {
    public static final int _all = 0;
    public static final int item = 1;
}
