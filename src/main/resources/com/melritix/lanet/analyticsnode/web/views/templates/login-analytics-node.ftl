<!DOCTYPE html>
<html>
<head>
  <meta charset="UTF-8">
  <title>LiveNX Analytics Node Login</title>
</head>
<body>
  <h1>LiveNX Analytics Node Login</h1>
  <p id="loginError" class="error"></p>
  <form name="loginForm" action="/auth/session" method="post" enctype="multipart/form-data">
    <label>Username <input type="text" name="username" autofocus></label>
    <label>Password <input type="password" name="password"></label>
    <input type="submit" value="Login">
  </form>
  <script>
    document.loginForm.onsubmit = function () {
      fetch(this.action, {method: "POST", body: new FormData(this), credentials: "same-origin"}).then(function (response) {
        if (response.ok) {
          location.assign("/");
        } else {
          response.json().then(function (error) {
            document.getElementById("loginError").textContent = error.userMessage || error.message;
          });
        }
      });
      return false;
    };
  </script>
</body>
</html>
