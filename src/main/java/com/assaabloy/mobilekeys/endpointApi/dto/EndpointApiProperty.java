package com.assaabloy.mobilekeys.endpointApi.dto;

/** The keys of the property map the phone sends with its setup request. */
public enum EndpointApiProperty {
    APPLICATION_VERSION,
    APPLICATION_ID,
    PUSH_ID,
    OS_VERSION,
    PUSH_PROVIDER,
    BLE_CAPABILITY,
    HCE_CAPABILITY,
    NFC_CAPABILITY,
    OPEN_MOBILE_API,
    DEVICE_MANUFACTURER,
    DEVICE_MODEL,
    SIM_OPERATOR,
    ROOT_DETECTED,
    MOBILE_SDK_VERSION,
    ACCESS_TOKEN,
    HASH_ALG,
    ENC_ALG,
    FILE_SYSTEM_SIZE,
    SEOS_VERSION,
    TOOLS_VERSION,
    FILE_SYSTEM_VERSION,
    SNMP_USERNAME,
    ENDPOINT_ID,
    SECURE_ELEMENT_TYPE,
    SSD_DIVERSIFICATION_DATA,
    SECURE_ELEMENT_ISSUER_ID
}
