package com.calnelor.tower.storage.strategys;

import org.springframework.stereotype.Component;

/**
 * The PDF-to-image strategy bean that DocumentFactory is wired with.
 */
@Component
public class Pdf2imgStrategyImpl {
}
