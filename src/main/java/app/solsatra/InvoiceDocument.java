package app.solsatra;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Faktura KSeF (FA) odczytana z XML: wypełnia ją InvoiceHandler, podsumowania VAT dopisuje
 * InvoiceParser. Czytają ją InvoicePreview, InvoiceDetailPanel i XmlLoadWorker.
 */
public class InvoiceDocument {
    // Naglowek
    public String formCode;
    public String variant;
    public String creationDate;
    public String systemInfo;

    // Podmiot1 (sprzedawca) i Podmiot2 (nabywca)
    public String sellerPrefix, buyerPrefix;
    public String sellerNip, buyerNip;
    public String sellerName, buyerName;
    public String sellerAddress, buyerAddress;
    public String sellerCountry, buyerCountry;
    public String sellerEmail, buyerEmail;
    public String sellerPhone, buyerPhone;
    public String customerNumber;
    public String buyerJst, buyerGv;

    // Podmiot3 i PodmiotUpowazniony
    public List<PartyInfo> otherParties = new ArrayList<>();
    public AuthorizedParty authorizedParty;

    // Fa
    public String currency;
    public double exchangeRate, exchangeRateBase;
    public String formType;
    public String issueDate;
    public String placeOfIssue;
    public String invoiceNumber;
    public String deliveryDate;
    public String periodFrom, periodTo;
    public double declaredTotal;

    // Adnotacje
    public String cashBasis, selfBilling, reverseCharge, splitPayment;
    public String exemptionFlag, exemptionReason;
    public String newMeans, marginScheme, art23;

    // Korekta
    public String originalNumber, originalDate, originalKsefNumber;
    public String correctionReason, correctionType;

    public List<InvoiceLine> lines = new ArrayList<>();

    // Platnosc
    public String paymentStatus, paidValue, paymentDeadline;
    public String paymentMethod, paymentMethodDesc, paymentInfo;
    public List<String> bankAccounts = new ArrayList<>();
    public String primaryAccountNumber, bankName, swiftCode;
    public String skonto;
    public String orderNumber;
    public double dueAmount, remainingAmount, chargesTotal, deductionsTotal;

    // Stopka, zalaczniki, opisy
    public String krsNumber, regonNumber, bdoNumber;
    public String footerText;
    public boolean hasAttachment;
    public List<String> attachmentNames = new ArrayList<>();
    public Map<String, String> additionalDescriptions = new LinkedHashMap<>();

    // Wyliczane przez InvoiceParser
    public List<AmountSummary> vatSummaries = new ArrayList<>();
    public double totalGross;
    public boolean grossOnly;

    /** Czy któraś z adnotacji drukowanych w podglądzie ma wartość "1". */
    public boolean hasAnnotations() {
        for (String f : new String[]{cashBasis, selfBilling, reverseCharge, splitPayment,
                exemptionFlag, newMeans, marginScheme, art23}) {
            if ("1".equals(f)) return true;
        }
        return false;
    }
}
