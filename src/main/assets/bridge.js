// Injected by MainActivity into each page of the ERP once it has loaded. It links the sign-in
// form to fingerprint sign-in through window.FinFlowApp; everything else is the site's own.
(function () {
    // onPageFinished can fire twice for one load: act once per page.
    if (window.__ffpBridge) return;
    window.__ffpBridge = true;
    var app = window.FinFlowApp;

    function passwordField() {
        return document.querySelector('input[type=password]');
    }

    function emailField(form) {
        return form.querySelector('input[type=email]')
            || form.querySelector('input[type=text], input:not([type])');
    }

    // Called by the app after a fingerprint: fills the sign-in form and sends it.
    window.__ffpFill = function (email, password) {
        var pw = passwordField();
        if (!pw || !pw.form) return;
        var em = emailField(pw.form);
        if (em) em.value = email;
        pw.value = password;
        sessionStorage.setItem('ffpFilled', '1');
        if (pw.form.requestSubmit) pw.form.requestSubmit();
        else pw.form.submit();
    };

    var filled = sessionStorage.getItem('ffpFilled');
    sessionStorage.removeItem('ffpFilled');
    if (location.pathname !== '/login') return;
    // A filled sign-in that lands on the sign-in page again was refused.
    if (filled) app.fingerprintSignInFailed();

    var pw = passwordField();
    if (!pw || !pw.form) return;
    var form = pw.form;
    form.addEventListener('submit', function () {
        var em = emailField(form);
        app.rememberSignIn(em ? em.value : '', pw.value);
    });
    // After a refused fill, fingerprint sign-in is being turned off: no button.
    if (!filled && app.hasFingerprintSignIn()) {
        var button = document.createElement('button');
        button.type = 'button';
        button.textContent = 'Sign in with your fingerprint';
        button.addEventListener('click', function () { app.fingerprintSignIn(); });
        form.appendChild(button);
    }
})();
