/*
 * Fills one InvoiceDocument from SAX events by routing each element's trimmed text on the element
 * name and on where the parser currently is. startElement raises a flag or creates the object that
 * later leaf values fill; characters collects text; endElement stores the leaf value, then lowers
 * flags and commits pending lines, parties, bank accounts, attachments and descriptions when their
 * container closes. The partyType number and the in* flags are the shared state, so the same name,
 * such as Nazwa or NIP, lands in different fields depending on the enclosing element. Tax totals
 * go into two maps kept on the handler rather than in data.
 */
package app.solsatra;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Results accumulate in data and the two tax maps and are only ever added to, so reusing an
 * instance would merge a second document's lines and parties into the first's.
 */
class InvoiceHandler extends DefaultHandler {
    /**
     * Result object filled in place during parsing; it is complete only after the last endElement.
     */
    final InvoiceDocument data = new InvoiceDocument();
    private final Deque<String> elementStack = new ArrayDeque<>();
    /**
     * Holds the text of the element being read, possibly gathered over several characters calls.
     */
    private StringBuilder textBuffer = new StringBuilder();

    // 1 = Podmiot1, 2 = Podmiot2, 3 = Podmiot3, 4 = PodmiotUpowazniony, 0 = outside any party
    private int partyType = 0;
    /**
     * PartyInfo for the Podmiot3 being read; null outside one, which makes every partyType 3
     * branch skip.
     */
    private PartyInfo currentParty = null;
    /**
     * Line being filled by either a FaWiersz or a ZamowienieWiersz; both kinds end up in
     * data.lines, and it is null outside a line, so line-level cases ignore stray elements.
     */
    private InvoiceLine currentLine = null;
    /**
     * Section flags, each set when its element opens and cleared when it closes; they guard cases
     * whose element names also occur in other sections.
     */
    private boolean inPayment = false;
    private boolean inRegisters = false;
    private boolean inFooter = false;
    private boolean inInvoiceLine = false;
    private boolean inOrderLine = false;
    private boolean inAnnotations = false;
    private boolean inExemption = false;
    private boolean inNewTransport = false;
    private boolean inMarginScheme = false;
    private boolean inBankAccount = false;
    private boolean inPeriod = false;
    private boolean inPaymentTerms = false;
    private boolean inCorrectedInvoice = false;
    private boolean inDiscount = false;
    private boolean inContact = false;
    private boolean inAttachment = false;
    private boolean inAdditionalDesc = false;
    private boolean inSettlement = false;

    /**
     * Values of the bank account being read, reset at each RachunekBankowy start so one account's
     * SWIFT or bank name never carries into the next.
     */
    private String bankAccountNumber;
    private String bankName;
    private String swiftCode;
    /**
     * Pending attachment name and DodatkowyOpis key and value, committed only when their container
     * closes.
     */
    private String attachmentName;
    private String descKey;
    private String descValue;

    /**
     * Tax totals keyed by a rate label, e.g. P_13_1 under "23"; LinkedHashMap keeps
     * first-insertion order, and a repeated element replaces the value without moving its key.
     */
    final Map<String, Double> taxAmounts  = new LinkedHashMap<>();
    /**
     * Same scheme for the P_14 elements, which cover the first five labels.
     */
    final Map<String, Double> correctedTaxAmounts  = new LinkedHashMap<>();

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // Clearing on open drops whitespace between tags, so a leaf's buffer starts with its own
        // text.
        textBuffer.setLength(0);
        // localName is empty when the parser is not namespace aware, in which case the qualified
        // name is used.
        String elem = localName.isEmpty() ? qName : localName;
        elementStack.push(elem);
        // Only container elements are handled here; all leaf values are read in endElement, once
        // their full text is known.
        switch (elem) {
            case "Podmiot1" -> partyType = 1;
            case "Podmiot2" -> partyType = 2;
            // Unlike Podmiot1 and Podmiot2, whose values go straight into data fields, each
            // Podmiot3 gets a fresh PartyInfo because several may occur.
            case "Podmiot3" -> { partyType = 3; currentParty = new PartyInfo(); }
            // Values go straight into data.authorizedParty, so a second PodmiotUpowazniony
            // replaces the first.
            case "PodmiotUpowazniony" -> { partyType = 4; data.authorizedParty = new AuthorizedParty(); }
            case "FaWiersz" -> { inInvoiceLine = true; currentLine = new InvoiceLine(); }
            case "ZamowienieWiersz" -> { inOrderLine = true; currentLine = new InvoiceLine(); }
            case "Platnosc" -> inPayment = true;
            case "Rejestry" -> inRegisters = true;
            case "Stopka" -> inFooter = true;
            case "Adnotacje" -> inAnnotations = true;
            case "Zwolnienie" -> inExemption = true;
            case "NoweSrodkiTransportu" -> inNewTransport = true;
            case "PMarzy" -> inMarginScheme = true;
            case "RachunekBankowy" -> { inBankAccount = true; swiftCode = null; bankName = null; bankAccountNumber = null; }
            case "OkresFa" -> inPeriod = true;
            case "TerminPlatnosci" -> inPaymentTerms = true;
            case "DaneFaKorygowanej" -> inCorrectedInvoice = true;
            case "Skonto" -> inDiscount = true;
            case "DaneKontaktowe" -> inContact = true;
            // hasAttachment is set on open, so it is true even when no NazwaPliku follows and no
            // name is recorded.
            case "Zalacznik" -> { inAttachment = true; attachmentName = null; data.hasAttachment = true; }
            case "DodatkowyOpis" -> { inAdditionalDesc = true; descKey = null; descValue = null; }
            case "Rozliczenie" -> inSettlement = true;
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        String elem = localName.isEmpty() ? qName : localName;
        // Trimmed, so surrounding whitespace and line breaks never reach stored values; an empty
        // element yields an empty string, never null.
        String text = textBuffer.toString().trim();

        switch (elem) {
            case "KodFormularza" -> data.formCode = text;
            case "WariantFormularza" -> data.variant = text;
            case "DataWytworzeniaFa" -> data.creationDate = text;
            case "SystemInfo" -> data.systemInfo = text;

            // Party fields route on partyType: 1 to seller fields, 2 to buyer fields, 3 to
            // currentParty, 4 to authorizedParty; outside any party the value is dropped unless
            // another branch applies.
            case "PrefiksPodatnika" -> {
                if (partyType == 1) data.sellerPrefix = text;
                else if (partyType == 2) data.buyerPrefix = text;
                else if (partyType == 3 && currentParty != null) currentParty.nipPrefix = text;
            }
            case "NIP" -> {
                if (partyType == 1) data.sellerNip = text;
                else if (partyType == 2) data.buyerNip = text;
                else if (partyType == 3 && currentParty != null) currentParty.nip = text;
                else if (partyType == 4 && data.authorizedParty != null) data.authorizedParty.nip = text;
            }
            // Only the exact text "1" counts as true; "true" or "0" give false.
            case "BrakID" -> { if (partyType == 3 && currentParty != null) currentParty.noId = "1".equals(text); }
            case "IDWew" -> { if (partyType == 3 && currentParty != null) currentParty.internalId = text; }
            // The party branches are tested first, so a Nazwa inside a bank account becomes the
            // bank name only while no party is open.
            case "Nazwa" -> {
                if (partyType == 1) data.sellerName = text;
                else if (partyType == 2) data.buyerName = text;
                else if (partyType == 3 && currentParty != null) currentParty.name = text;
                else if (partyType == 4 && data.authorizedParty != null) data.authorizedParty.name = text;
                else if (inBankAccount) bankName = text;
            }
            case "NazwaBanku" -> { if (inBankAccount) bankName = text; }
            case "KodKraju" -> {
                if (partyType == 1) data.sellerCountry = text;
                else if (partyType == 2) data.buyerCountry = text;
                else if (partyType == 3 && currentParty != null) currentParty.countryCode = text;
            }
            case "AdresL1" -> {
                if (partyType == 1) data.sellerAddress = text;
                else if (partyType == 2) data.buyerAddress = text;
                else if (partyType == 3 && currentParty != null) currentParty.address = text;
                else if (partyType == 4 && data.authorizedParty != null) data.authorizedParty.address = text;
            }
            // The second address line is appended with ", ", e.g. AdresL1 "A" then AdresL2 "B"
            // gives "A, B"; an AdresL2 with no AdresL1 becomes the whole address.
            case "AdresL2" -> {
                if (partyType == 1) data.sellerAddress = joinAddressLines(data.sellerAddress, text);
                else if (partyType == 2) data.buyerAddress = joinAddressLines(data.buyerAddress, text);
                else if (partyType == 3 && currentParty != null) currentParty.address = joinAddressLines(currentParty.address, text);
                else if (partyType == 4 && data.authorizedParty != null) data.authorizedParty.address = joinAddressLines(data.authorizedParty.address, text);
            }
            // Contact values count only inside DaneKontaktowe and only for Podmiot1 and Podmiot2;
            // Podmiot3 contacts are dropped.
            case "Email" -> {
                if (inContact) {
                    if (partyType == 1) data.sellerEmail = text;
                    else if (partyType == 2) data.buyerEmail = text;
                }
            }
            case "Telefon" -> {
                if (inContact) {
                    if (partyType == 1) data.sellerPhone = text;
                    else if (partyType == 2) data.buyerPhone = text;
                }
            }
            // These three fields are taken for Podmiot2 only.
            case "JST" -> { if (partyType == 2) data.buyerJst = text; }
            case "GV" -> { if (partyType == 2) data.buyerGv = text; }
            case "NrKlienta" -> { if (partyType == 2) data.customerNumber = text; }
            // The raw text is kept, and InvoiceParser helpers derive the numeric code and the
            // display label from it.
            case "Rola" -> {
                if (partyType == 3 && currentParty != null) {
                    currentParty.role = text;
                    currentParty.roleCode = InvoiceParser.parseIntOrZero(text);
                    currentParty.label = InvoiceParser.describeSubjectRole(text);
                }
            }
            case "RolaPU" -> { if (partyType == 4 && data.authorizedParty != null) data.authorizedParty.role = text; }
            // Resetting partyType stops later Nazwa, NIP or address elements from being filed
            // under the closed party.
            case "Podmiot1", "Podmiot2", "PodmiotUpowazniony" -> partyType = 0;
            case "Podmiot3" -> {
                // A Podmiot3 is added to data.otherParties only when its element closes.
                // currentParty is then cleared so the next Podmiot3 starts fresh.
                if (currentParty != null) data.otherParties.add(currentParty);
                currentParty = null;
                partyType = 0;
            }

            case "KodWaluty" -> data.currency = text;
            // Inside a FaWiersz the rate belongs to that line; anywhere else, including an order
            // line, it sets the document rate.
            case "KursWaluty" -> { if (inInvoiceLine && currentLine != null) currentLine.exchangeRate = InvoiceParser.parseDecimal(text); else data.exchangeRate = InvoiceParser.parseDecimal(text); }
            case "KursWalutyZ" -> data.exchangeRateBase = InvoiceParser.parseDecimal(text);

            case "RodzajFaktury" -> data.formType = text;
            // The corrected-invoice guard stops P_1 and P_2 inside DaneFaKorygowanej from
            // overwriting this invoice's own date and number.
            case "P_1" -> { if (!inInvoiceLine && !inCorrectedInvoice) data.issueDate = text; }
            case "P_1M" -> { if (!inInvoiceLine) data.placeOfIssue = text; }
            case "P_2" -> { if (!inInvoiceLine && !inCorrectedInvoice) data.invoiceNumber = text; }
            case "DataWystFaKorygowanej" -> { if (inCorrectedInvoice) data.originalDate = text; }
            case "NrFaKorygowanej" -> { if (inCorrectedInvoice) data.originalNumber = text; }
            // A P_6 within a line is skipped, so only the document-level delivery date is kept.
            case "P_6" -> { if (!inInvoiceLine) data.deliveryDate = text; }
            case "P_6_Od" -> { if (inPeriod) data.periodFrom = text; }
            case "P_6_Do" -> { if (inPeriod) data.periodTo = text; }
            // declaredTotal is the figure as written in the document, not a sum computed here.
            case "P_15" -> { if (!inInvoiceLine) data.declaredTotal = InvoiceParser.parseDecimal(text); }

            case "P_16" -> { if (inAnnotations) data.cashBasis = text; }
            case "P_17" -> { if (inAnnotations) data.selfBilling = text; }
            case "P_18" -> { if (inAnnotations) data.reverseCharge = text; }
            case "P_18A" -> { if (inAnnotations) data.splitPayment = text; }

            // Any P_19 in an exemption sets code "1", even when its text is empty. A later P_19N
            // with "1" changes the code to "2", so the result depends on element order.
            // The legal basis of the exemption is in P_19A, P_19B or P_19C.
            case "P_19" -> { if (inExemption) data.exemptionFlag = "1"; }
            case "P_19A", "P_19B", "P_19C" -> { if (inExemption && !text.isEmpty()) data.exemptionReason = text; }
            case "P_19N" -> { if (inExemption && "1".equals(text)) data.exemptionFlag = "2"; }
            // Same order-dependent scheme as the exemption: presence gives "1", and a later
            // negating element with text "1" gives "2".
            case "P_22" -> { if (inNewTransport) data.newMeans = "1"; }
            case "P_22N" -> { if (inNewTransport && "1".equals(text)) data.newMeans = "2"; }
            case "P_23" -> { if (inAnnotations) data.art23 = text; }
            // Same scheme again for the margin-scheme section.
            case "P_PMarzy" -> { if (inMarginScheme) data.marginScheme = "1"; }
            case "P_PMarzyN" -> { if (inMarginScheme && "1".equals(text)) data.marginScheme = "2"; }

            // Document-level totals only; a P_13 element inside a FaWiersz is ignored.
            case "P_13_1" -> { if (!inInvoiceLine) taxAmounts.put("23", InvoiceParser.parseDecimal(text)); }
            case "P_13_2" -> { if (!inInvoiceLine) taxAmounts.put("8", InvoiceParser.parseDecimal(text)); }
            case "P_13_3" -> { if (!inInvoiceLine) taxAmounts.put("5", InvoiceParser.parseDecimal(text)); }
            case "P_13_4" -> { if (!inInvoiceLine) taxAmounts.put("4", InvoiceParser.parseDecimal(text)); }
            case "P_13_5" -> { if (!inInvoiceLine) taxAmounts.put("XII", InvoiceParser.parseDecimal(text)); }
            case "P_13_6_1" -> { if (!inInvoiceLine) taxAmounts.put("0 KR", InvoiceParser.parseDecimal(text)); }
            case "P_13_6_2" -> { if (!inInvoiceLine) taxAmounts.put("0 WDT", InvoiceParser.parseDecimal(text)); }
            case "P_13_6_3" -> { if (!inInvoiceLine) taxAmounts.put("0 EX", InvoiceParser.parseDecimal(text)); }
            case "P_13_7" -> { if (!inInvoiceLine) taxAmounts.put("zw", InvoiceParser.parseDecimal(text)); }
            case "P_13_8" -> { if (!inInvoiceLine) taxAmounts.put("np I", InvoiceParser.parseDecimal(text)); }
            case "P_13_9" -> { if (!inInvoiceLine) taxAmounts.put("np II", InvoiceParser.parseDecimal(text)); }
            case "P_13_10" -> { if (!inInvoiceLine) taxAmounts.put("oo", InvoiceParser.parseDecimal(text)); }
            case "P_13_11" -> { if (!inInvoiceLine) taxAmounts.put("marża", InvoiceParser.parseDecimal(text)); }

            case "P_14_1" -> { if (!inInvoiceLine) correctedTaxAmounts.put("23", InvoiceParser.parseDecimal(text)); }
            case "P_14_2" -> { if (!inInvoiceLine) correctedTaxAmounts.put("8", InvoiceParser.parseDecimal(text)); }
            case "P_14_3" -> { if (!inInvoiceLine) correctedTaxAmounts.put("5", InvoiceParser.parseDecimal(text)); }
            case "P_14_4" -> { if (!inInvoiceLine) correctedTaxAmounts.put("4", InvoiceParser.parseDecimal(text)); }
            case "P_14_5" -> { if (!inInvoiceLine) correctedTaxAmounts.put("XII", InvoiceParser.parseDecimal(text)); }

            case "NrKSeFFaKorygowanej" -> data.originalKsefNumber = text;

            case "PrzyczynaKorekty" -> data.correctionReason = text;
            case "TypKorekty" -> data.correctionType = text;

            // The line cases test only currentLine, so they fill whichever kind of line is open
            // and do nothing outside a line.
            case "NrWierszaFa" -> { if (currentLine != null) currentLine.lineNumber = InvoiceParser.parseIntOrZero(text); }
            case "P_7" -> { if (currentLine != null) currentLine.name = text; }
            case "P_8A" -> { if (currentLine != null) currentLine.unit = text; }
            case "P_8B" -> { if (currentLine != null) currentLine.quantity = InvoiceParser.parseDecimal(text); }
            case "P_9A" -> { if (currentLine != null) currentLine.priceNet = InvoiceParser.parseDecimal(text); }
            case "P_9B" -> { if (currentLine != null) currentLine.priceGross = InvoiceParser.parseDecimal(text); }
            case "P_10" -> { if (currentLine != null) currentLine.discount = InvoiceParser.parseDecimal(text); }
            case "P_11" -> { if (currentLine != null) currentLine.netAmount = InvoiceParser.parseDecimal(text); }
            case "P_11A" -> { if (currentLine != null) currentLine.grossAmount = InvoiceParser.parseDecimal(text); }
            case "P_11Vat" -> { if (currentLine != null) currentLine.vatAmount = InvoiceParser.parseDecimal(text); }
            case "P_12" -> { if (currentLine != null) currentLine.vatRate = text; }
            case "P_12_XII" -> { if (currentLine != null) currentLine.vatRateSpecial = text; }
            // Unlike the surrounding cases, P_6A is taken only for FaWiersz lines, not order
            // lines.
            case "P_6A" -> { if (currentLine != null && inInvoiceLine) currentLine.serviceDate = text; }
            case "Indeks" -> { if (currentLine != null) currentLine.indexCode = text; }
            case "UU_ID" -> { if (currentLine != null) currentLine.uuid = text; }
            case "KwotaAkcyzy" -> { if (currentLine != null) currentLine.exciseAmount = InvoiceParser.parseDecimal(text); }
            // Text "1" sets the flag; any other text leaves it false.
            case "P_12_Zal_15" -> { if (currentLine != null) currentLine.exemptFlag = "1".equals(text); }
            case "StanPrzed" -> { if (currentLine != null) currentLine.beforeChangeFlag = "1".equals(text); }
            case "GTU" -> { if (currentLine != null) currentLine.gtu = text; }
            case "Procedura" -> { if (currentLine != null) currentLine.procedure = text; }
            case "GTIN" -> { if (currentLine != null) currentLine.gtin = text; }
            case "PKWiU" -> { if (currentLine != null) currentLine.pkwiu = text; }
            case "CN" -> { if (currentLine != null) currentLine.cn = text; }
            case "PKOB" -> { if (currentLine != null) currentLine.pkob = text; }
            // Committing on close appends lines in document order; clearing currentLine keeps
            // elements after the line from reaching it.
            case "FaWiersz" -> { if (currentLine != null) { data.lines.add(currentLine); currentLine = null; } inInvoiceLine = false; }

            // Order-line elements fill the same InvoiceLine fields as invoice-line ones, under
            // their Z-suffixed names.
            case "NrWierszaZam" -> { if (currentLine != null) currentLine.lineNumber = InvoiceParser.parseIntOrZero(text); }
            case "P_7Z" -> { if (currentLine != null) currentLine.name = text; }
            case "P_8AZ" -> { if (currentLine != null) currentLine.unit = text; }
            case "P_8BZ" -> { if (currentLine != null) currentLine.quantity = InvoiceParser.parseDecimal(text); }
            case "P_9AZ" -> { if (currentLine != null) currentLine.priceNet = InvoiceParser.parseDecimal(text); }
            case "P_11NettoZ" -> { if (currentLine != null) currentLine.netAmount = InvoiceParser.parseDecimal(text); }
            case "P_11VatZ" -> { if (currentLine != null) currentLine.vatAmount = InvoiceParser.parseDecimal(text); }
            case "P_12Z" -> { if (currentLine != null) currentLine.vatRate = text; }
            case "P_12Z_XII" -> { if (currentLine != null) currentLine.vatRateSpecial = text; }
            case "P_12Z_Zal_15" -> { if (currentLine != null) currentLine.exemptFlag = "1".equals(text); }
            case "ZamowienieWiersz" -> {
                if (currentLine != null) {
                    // Gross is derived only when missing and something else is nonzero, e.g. net
                    // 100 and VAT 23 with no gross give 123; a line with all three at zero keeps
                    // gross 0.
                    if (currentLine.grossAmount == 0 && (currentLine.netAmount != 0 || currentLine.vatAmount != 0)) {
                        currentLine.grossAmount = currentLine.netAmount + currentLine.vatAmount;
                    }
                    data.lines.add(currentLine);
                    currentLine = null;
                }
                inOrderLine = false;
            }

            // Payment fields are taken only inside Platnosc.
            case "Zaplacono" -> { if (inPayment) data.paymentStatus = text; }
            case "DataZaplaty" -> { if (inPayment) data.paidValue = text; }
            // Taken only inside TerminPlatnosci; with several terms, the last Termin closed wins.
            case "Termin" -> { if (inPaymentTerms) data.paymentDeadline = text; }
            case "TerminPlatnosci" -> inPaymentTerms = false;
            // An empty FormaPlatnosci does not erase an earlier method; whichever of
            // FormaPlatnosci and PlatnoscInna "1" closes last sets paymentMethod.
            case "FormaPlatnosci" -> { if (inPayment && text != null && !text.isEmpty()) data.paymentMethod = text; }
            case "PlatnoscInna" -> { if (inPayment && "1".equals(text)) data.paymentMethod = "INNA"; }
            case "OpisPlatnosci" -> { if (inPayment) data.paymentMethodDesc = text; }
            case "NrRB" -> { if (inBankAccount) bankAccountNumber = text; }
            case "SWIFT" -> { if (inBankAccount) swiftCode = text; }
            case "RachunekBankowy" -> {
                if (inBankAccount) {
                    // An account without NrRB is skipped. The first account with a number becomes
                    // primary, and later ones are only added to bankAccounts.
                    if (bankAccountNumber != null) {
                        data.bankAccounts.add(bankAccountNumber);
                        if (data.primaryAccountNumber == null) {
                            data.primaryAccountNumber = bankAccountNumber;
                            data.bankName = bankName;
                            data.swiftCode = swiftCode;
                        }
                    }
                    inBankAccount = false;
                }
            }
            case "InformacjaPlatnosci" -> { if (inPayment) data.paymentInfo = text; }
            // Settlement amounts are parsed as decimals and taken only inside Rozliczenie.
            case "DoZaplaty" -> { if (inSettlement) data.dueAmount = InvoiceParser.parseDecimal(text); }
            case "DoRozliczenia" -> { if (inSettlement) data.remainingAmount = InvoiceParser.parseDecimal(text); }
            case "SumaObciazen" -> { if (inSettlement) data.chargesTotal = InvoiceParser.parseDecimal(text); }
            case "SumaOdliczen" -> { if (inSettlement) data.deductionsTotal = InvoiceParser.parseDecimal(text); }
            case "Rozliczenie" -> inSettlement = false;

            // Both skonto parts are joined with ", " in close order, e.g. "A" then "B" gives "A,
            // B"; data.skonto is never reset, so parts from several Skonto sections all
            // accumulate.
            case "WarunkiSkonta" -> { if (inDiscount) data.skonto = joinAddressLines(data.skonto, text); }
            case "WysokoscSkonta" -> { if (inDiscount) data.skonto = joinAddressLines(data.skonto, text); }
            // NrZamowienia and StopkaFaktury are taken wherever they appear.
            case "NrZamowienia" -> data.orderNumber = text;
            // Register numbers are accepted in Rejestry or in Stopka; whichever closes last wins.
            case "KRS" -> { if (inRegisters || inFooter) data.krsNumber = text; }
            case "REGON" -> { if (inRegisters || inFooter) data.regonNumber = text; }
            case "BDO" -> { if (inRegisters || inFooter) data.bdoNumber = text; }
            case "StopkaFaktury" -> data.footerText = text;
            case "NazwaPliku" -> { if (inAttachment) attachmentName = text; }
            case "Klucz" -> { if (inAdditionalDesc) descKey = text; }
            case "Wartosc" -> { if (inAdditionalDesc) descValue = text; }

            case "Platnosc" -> inPayment = false;
            case "Rejestry" -> inRegisters = false;
            case "Stopka" -> inFooter = false;
            case "Adnotacje" -> inAnnotations = false;
            case "Zwolnienie" -> inExemption = false;
            case "NoweSrodkiTransportu" -> inNewTransport = false;
            case "PMarzy" -> inMarginScheme = false;
            case "OkresFa" -> inPeriod = false;
            case "DaneFaKorygowanej" -> inCorrectedInvoice = false;
            case "Skonto" -> inDiscount = false;
            case "DaneKontaktowe" -> inContact = false;
            // Only attachments with a NazwaPliku are listed; if several names appear in one
            // Zalacznik, only the last is kept.
            case "Zalacznik" -> {
                if (attachmentName != null) data.attachmentNames.add(attachmentName);
                inAttachment = false;
            }
            case "DodatkowyOpis" -> {
                // An entry needs a Klucz; a missing Wartosc is stored as an empty string, and a
                // repeated key replaces the earlier value.
                if (descKey != null) data.additionalDescriptions.put(descKey, descValue != null ? descValue : "");
                inAdditionalDesc = false;
                // Reset so a key or value cannot leak into the next DodatkowyOpis.
                descKey = null;
                descValue = null;
            }
        }

        // Pops the name pushed in startElement; pollFirst returns null rather than throwing if the
        // stack is empty.
        elementStack.pollFirst();
        // Clearing on close means a parent's close sees only text after its last child closed,
        // never the child's own text.
        textBuffer.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        // The parser may split one text node across several calls, so text is appended, not
        // assigned.
        textBuffer.append(ch, start, length);
    }

    @Override
    public void error(SAXParseException e) {
    }

    @Override
    public void fatalError(SAXParseException e) {
    }

    /**
     * Joins two parts with ", ", skipping a null or empty side: (null, "B") gives "B", ("A", "")
     * gives "A", ("A", "B") gives "A, B", and (null, null) gives null.
     */
    String joinAddressLines(String existing, String newPart) {
        if (existing == null || existing.isEmpty()) return newPart;
        if (newPart == null || newPart.isEmpty()) return existing;
        return existing + ", " + newPart;
    }
}
