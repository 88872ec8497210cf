package com.example.printer;

/**
 * ESC/POS printer helper that Tab1 holds; the printing itself goes through functions.
 */
public class ESCPos {
}
